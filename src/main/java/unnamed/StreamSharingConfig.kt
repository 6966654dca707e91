/*
 * Stores use-case options by key in an OptionBundle and snapshots them for settings.
 * Failures.raise concatenates its parts into an IllegalArgumentException message.
 */
package unnamed

interface ConfigBuilder {
    fun getConfig(): OptionBundle
    fun createSettings(): UseCaseSettings
}

/** A mutable set of options, each stored under its key. */
class OptionBundle(val options: MutableMap<Any, Any?> = HashMap()) {
    /**
     * A key stored with a null value also yields default, so null and absent read alike.
     */
    fun retrieve(key: Any, default: Any?) = options[key] ?: default
    fun insert(key: Any, value: Any?) = options.put(key, value)
}

object OptionSnapshots {
    /**
     * The copy is shallow: the map is new, but its values are shared with the original, and later
     * inserts into either do not reach the other.
     */
    fun copyOf(bundle: OptionBundle) = OptionBundle(HashMap(bundle.options))
}

object TargetOptions {
    const val TARGET_CLASS = "target.class"
    const val TARGET_NAME = "target.name"
}

open class UseCaseSettings(val options: OptionBundle) {
    companion object {
        const val CAPTURE_TYPE = "captureType"
    }
}

class StreamSharingSettings(options: OptionBundle) : UseCaseSettings(options)

enum class CaptureType { STREAM_SHARING }

class StreamSharingCase

object Failures {
    fun raise(vararg parts: Any?): Unit = throw IllegalArgumentException(parts.joinToString(""))
}
