/*
 * Adapts a single stored object, kept in target, to many callback and data interfaces, and each
 * constructor decides what target holds. RecyclerView helpers cast target to a RecyclerView, then
 * shift, flag or look up view holders, first among the attached children and then in the
 * recycler's cache. Barcode getters cast target to RawBarcode and copy its nested fields into
 * fresh entry objects, and they return null when a field is absent. Other methods forward to a
 * wrapped resolver, runner, option bundle, timing clock or image producer. Each method only works
 * if target holds the type that method casts it to, so callers must pair methods with the matching
 * constructor.
 */
package unnamed

import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.os.IBinder
import android.os.Parcel
import android.view.MenuItem
import android.view.View
import android.view.Window
import androidx.recyclerview.widget.RecyclerView
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.bridge.JavaScriptExecutorFactory
import id.ac.iainpare.ult.MainActivity
import java.util.UUID
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext

// One class serving many roles; [kind] records which constructor built it and only toString() branches on it.
class CompositeAdapter : UpdateOpCallback, KeyResolver, ContextRunner, ConfigBuilder, BarcodeSource, RunContext,
    FlowSource, MenuCallback, ResultCallback, RemoteCall, ImageConsumer, MessageInfoSource {

    /**
     * Set once by each constructor; only toString() reads it, with 1 selecting the property-map
     * form.
     */
    @JvmField
    val kind: Int

    /**
     * Untyped on purpose: every method casts it to its own expected type, so a mismatch shows up
     * as a ClassCastException at call time.
     */
    @JvmField
    var target: Any? = null

    /**
     * Checks and fills in the option bundle so it always names StreamSharingCase as its target
     * class, then keeps the bundle in target.
     */
    constructor(options: OptionBundle) {
        kind = 16
        target = options
        val targetClassKey = TargetOptions.TARGET_CLASS
        val targetClass = options.retrieve(targetClassKey, null) as Class<*>?
        if (targetClass != null && targetClass != StreamSharingCase::class.java) {
            // A target class that is already set to any other class stops construction here; a
            // missing one is allowed and gets filled in below.
            Failures.raise("Invalid target class configuration for ", this, ": ", targetClass)
            throw NullPointerException()
        }
        options.insert(UseCaseSettings.CAPTURE_TYPE, CaptureType.STREAM_SHARING)
        options.insert(targetClassKey, StreamSharingCase::class.java)
        val targetNameKey = TargetOptions.TARGET_NAME
        // A name the caller already set is kept; otherwise a unique one is made, for example the
        // class's canonical name, a dash, and a random UUID.
        if (options.retrieve(targetNameKey, null) == null) {
            options.insert(targetNameKey, StreamSharingCase::class.java.canonicalName + "-" + UUID.randomUUID())
        }
    }

    constructor(kind: Int, target: Any?) {
        this.kind = kind
        this.target = target
    }

    constructor(type: Class<*>) {
        kind = 4
        target = type
    }

    constructor() {
        kind = 17
        // The lazy wrapper holds a reference back to this instance, so the bound action can reach
        // the adapter once the value is first needed.
        target = LazyValue(BoundAction(27, this))
    }

    constructor(activity: MainActivity) {
        kind = 14
        // API 31 and later gets the platform-specific screen; older releases use the base class.
        // In both cases install() runs before the screen is stored.
        val screen: LaunchScreen = if (Build.VERSION.SDK_INT >= 31) {
            LaunchScreenApi31(activity)
        } else {
            LaunchScreen(activity)
        }
        screen.install()
        target = screen
    }

    constructor(kind: Int) {
        this.kind = kind
    }

    constructor(initializer: Initializer) {
        kind = 12
        // The flow starts at PENDING; the initializer argument does not affect the stored value.
        target = StateFlows.create(LifecycleStage.PENDING)
    }

    constructor(source: ResolverSource, resolver: KeyResolver) {
        kind = 2
        target = resolver
    }

    /**
     * Both arguments must be non-null, but only the factory is kept.
     */
    constructor(factory: JavaScriptExecutorFactory, loader: JSBundleLoader) {
        kind = 7
        Require.notNull(factory)
        target = factory
        Require.notNull(loader)
    }

    constructor(threadFactory: NamedThreadFactory) {
        kind = 18
        // Zero core threads, an unbounded maximum and a SynchronousQueue mean a task runs on an
        // idle thread if one exists and otherwise starts a new thread; threads left idle for 60
        // seconds end.
        target = ThreadPoolExecutor(0, Int.MAX_VALUE, 60L, TimeUnit.SECONDS, SynchronousQueue(), threadFactory)
    }

    /**
     * Sends one batched op to the layout manager by command code; any code other than 1, 2, 4 or 8
     * is dropped without effect.
     */
    fun applyUpdate(op: AdapterOp) {
        val recyclerView = target as RecyclerView
        when (op.command) {
            1 -> recyclerView.layoutManager.onItemsAdded(op.start, op.count)
            2 -> recyclerView.layoutManager.onItemsRemoved(op.start, op.count)
            4 -> recyclerView.layoutManager.onItemsUpdated(op.start, op.count)
            8 -> recyclerView.layoutManager.onItemsMoved(op.start, op.count)
        }
    }

    /**
     * Copies type, name and version, and always passes 2 as the second field.
     */
    override fun getBuildInfo(): BuildInfo? {
        val info = (target as RawBarcode).buildInfo
        if (info != null) {
            return BuildInfo(info.type, 2, info.name, info.version)
        }
        return null
    }

    /**
     * Returns the first attached, non-removed holder at the position whose view is not hidden. If
     * every match is hidden the loop keeps the last one found, but the check below then returns
     * null.
     */
    fun findViewHolderForPosition(position: Int): ListItemHolder? {
        val recyclerView = target as RecyclerView
        val childCount = recyclerView.childHelper.childCount()
        var found: ListItemHolder? = null
        for (index in 0 until childCount) {
            val holder = RecyclerView.getChildViewHolderInt(recyclerView.childHelper.childAt(index))
            if (holder != null && !holder.isRemoved() && holder.position == position) {
                found = holder
                // A holder whose view is not hidden wins immediately
                if (!recyclerView.childHelper.hiddenViews.contains(holder.itemView)) {
                    break
                }
            }
        }
        if (found != null) {
            if (!recyclerView.childHelper.hiddenViews.contains(found.itemView)) {
                return found
            }
        }
        return null
    }

    /**
     * Flags every holder whose position is in [start, start+count), for example start=3 and
     * count=2 touch positions 3 and 4. Attached holders also get their layout params marked dirty.
     */
    fun markRangeUpdated(start: Int, count: Int) {
        val recyclerView = target as RecyclerView
        val childCount = recyclerView.childHelper.childCount()
        val end = count + start
        for (index in 0 until childCount) {
            val view: View = recyclerView.childHelper.childAt(index)
            val holder = RecyclerView.getChildViewHolderInt(view)
            if (holder != null && !holder.isIgnored()) {
                val position = holder.position
                if (position >= start && position < end) {
                    holder.addFlags(2)
                    holder.addFlags(1024)
                    (view.layoutParams as ItemLayoutParams).insetsDirty = true
                }
            }
        }
        val recycler = recyclerView.recycler
        val cached = recycler.cachedViews
        // Iterates backward so that, if recycling an entry removes it from the cache list, the
        // indices still to be visited do not shift.
        for (index in cached.size - 1 downTo 0) {
            val holder = cached[index] as ListItemHolder?
            if (holder != null) {
                val position = holder.position
                if (position >= start && position < end) {
                    holder.addFlags(2)
                    recycler.recycleCachedViewAt(index)
                }
            }
        }
        // Set after both passes so the next layout pass knows the data changed.
        recyclerView.itemsChanged = true
    }

    /**
     * Every holder at or after start moves up by count. start=2, count=3 turns position 5 into 8,
     * and positions 0 and 1 stay put. Only the attached-view pass sets state.structureChanged.
     */
    fun shiftPositionsForAdd(start: Int, count: Int) {
        val recyclerView = target as RecyclerView
        val childCount = recyclerView.childHelper.childCount()
        for (index in 0 until childCount) {
            val holder = RecyclerView.getChildViewHolderInt(recyclerView.childHelper.childAt(index))
            if (holder != null && !holder.isIgnored() && holder.position >= start) {
                holder.offsetPosition(count, false)
                recyclerView.state.structureChanged = true
            }
        }
        val cached = recyclerView.recycler.cachedViews
        val size = cached.size
        for (index in 0 until size) {
            val holder = cached[index] as ListItemHolder?
            if (holder != null && holder.position >= start) {
                holder.offsetPosition(count, false)
            }
        }
        // Layout is requested only after attached and cached holders have all been shifted, so the
        // next pass sees consistent positions.
        recyclerView.requestLayout()
        recyclerView.itemsAddedOrRemoved = true
    }

    /**
     * Wraps the collector together with the current coroutine context before running the stored
     * suspend block on it.
     */
    override suspend fun runSuspending(collector: ValueCollector) {
        val checkedCollector = CheckedCollector(collector, coroutineContext)
        try {
            @Suppress("UNCHECKED_CAST")
            (target as suspend (CheckedCollector) -> Unit).invoke(checkedCollector)
        } finally {
            // Runs even if the block throws or is cancelled, so the wrapped collector is always
            // released.
            checkedCollector.releaseIntercepted()
        }
    }

    /**
     * Moves one item from 'from' to 'to' and slides the items in between by one. For from=2 and
     * to=5, position 2 becomes 5 and positions 3, 4, 5 become 2, 3, 4. For from=5 and to=2, 5
     * becomes 2 and 2, 3, 4 become 3, 4, 5.
     */
    fun moveRange(from: Int, to: Int) {
        val recyclerView = target as RecyclerView
        val childCount = recyclerView.childHelper.childCount()
        val start: Int
        val end: Int
        val offset: Int
        if (from < to) {
            start = from
            end = to
            offset = -1
        } else {
            end = from
            start = to
            offset = 1
        }
        for (index in 0 until childCount) {
            val holder = RecyclerView.getChildViewHolderInt(recyclerView.childHelper.childAt(index))
            if (holder != null) {
                val position = holder.position
                if (position >= start && position <= end) {
                    if (position == from) {
                        holder.offsetPosition(to - from, false)
                    } else {
                        holder.offsetPosition(offset, false)
                    }
                    recyclerView.state.structureChanged = true
                }
            }
        }
        // Cached holders get the same offsets but leave structureChanged alone; only the attached
        // pass sets it.
        val cached = recyclerView.recycler.cachedViews
        val size = cached.size
        for (index in 0 until size) {
            val holder = cached[index] as ListItemHolder?
            if (holder != null) {
                val position = holder.position
                if (position >= start && position <= end) {
                    if (position == from) {
                        holder.offsetPosition(to - from, false)
                    } else {
                        holder.offsetPosition(offset, false)
                    }
                }
            }
        }
        recyclerView.requestLayout()
        recyclerView.itemsAddedOrRemoved = true
    }

    /**
     * Swaps the state to CREATED no matter what it was. The throw happens only when the old value
     * was CREATING, and by then the state already reads CREATED.
     */
    fun ensureNotCreating() {
        if ((target as AtomicStateRef).getAndSet(LifecycleStage.CREATED) == LifecycleStage.CREATING) {
            throw NullPointerException()
        }
    }

    override fun openOptionsPanel(menu: MenuModel) {
        val bridge = target as ToolbarWindowBridge
        val showing = bridge.toolbarWrapper.toolbar.isOverflowMenuShowing()
        val callback: Window.Callback = bridge.windowCallback
        // A second request while the overflow menu is showing closes the panel instead of
        // reopening it.
        if (showing) {
            callback.onPanelClosed(108, menu)
            return
        }
        // The panel is opened only if the window callback agrees to prepare it.
        if (callback.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu)) {
            callback.onMenuOpened(108, menu)
        }
    }

    override fun getConfig(): OptionBundle {
        return target as OptionBundle
    }

    /**
     * The interface token must be written before the payload so the receiver can check the
     * descriptor. The call is one-way, so no reply parcel is needed.
     */
    override fun accept(client: Any?, resultSink: Any?) {
        val serviceClient = client as ServiceClient
        val sink = resultSink as TaskResultSink
        val proxy = serviceClient.getService()
        val payload = target as RequestPayload
        val parcel = Parcel.obtain()
        parcel.writeInterfaceToken(proxy.descriptor)
        ParcelHelper.writeParcelable(parcel, payload)
        try {
            proxy.remote.transact(1, parcel, null, IBinder.FLAG_ONEWAY)
        } finally {
            parcel.recycle()
        }
        // Reached only if transact returns normally. A throwing transact still recycles the
        // parcel, but the sink never gets a result.
        sink.setResult(null)
    }

    override fun getPhone(): PhoneEntry? {
        val phone = (target as RawBarcode).phone
        if (phone != null) {
            return PhoneEntry(phone.number, phone.type)
        }
        return null
    }

    override fun getMediaSpec(): MediaSpec? {
        val spec = (target as RawBarcode).mediaSpec
        if (spec != null) {
            return MediaSpec(
                spec.mimeType, spec.codec, spec.profile, spec.container, spec.language,
                spec.title, spec.artist, spec.album, spec.genre
            )
        }
        return null
    }

    /**
     * Logs the handle's identity hash in hex.
     */
    override fun onReleased(result: Any?) {
        LogUtil.debug(
            "Recorder",
            String.format("Released audio source successfully: 0x%x", (target as AudioSourceHandle).hashCode())
        )
    }

    override fun getRect(): Rect? {
        return null
    }

    /**
     * The Throwable is not part of the message; only the handle's hash is logged.
     */
    override fun onReleaseError(error: Throwable) {
        LogUtil.debug(
            "Recorder",
            String.format(
                "An error occurred while attempting to release audio source: 0x%x",
                (target as AudioSourceHandle).hashCode()
            )
        )
    }

    override fun onPanelItemSelected(menu: MenuModel, item: MenuItem): Boolean {
        return false
    }

    override fun getLabel(): String? {
        return (target as RawBarcode).label
    }

    override fun getFormat(): Int {
        return (target as RawBarcode).format
    }

    /**
     * Only the address is carried over; the second field is always 0.
     */
    override fun getUrl(): UrlEntry? {
        val url = (target as RawBarcode).url
        if (url != null) {
            return UrlEntry(url.address, 0)
        }
        return null
    }

    /**
     * Start and end are not copied: each becomes a fresh Marker when present and null otherwise.
     */
    override fun getDimensions(): Dimensions? {
        val dimensions = (target as RawBarcode).dimensions
        if (dimensions != null) {
            return Dimensions(
                dimensions.width,
                dimensions.height,
                dimensions.depth,
                if (dimensions.start == null) null else Marker(),
                if (dimensions.end != null) Marker() else null
            )
        }
        return null
    }

    override fun getStride(): Int {
        return (target as RawBarcode).stride
    }

    /**
     * Unwraps the entry's key before handing it to the wrapped resolver.
     */
    override fun resolveKey(o: Any?): Int {
        val entry = o as KeyedEntry
        return (target as KeyResolver).resolveKey(entry.key.unwrap())
    }

    override fun getDelegate(): RunContext {
        return (target as ContextRunner).getDelegate()
    }

    /**
     * Keeps lower and upper and puts a fixed 0 between them.
     */
    override fun getRange(): RangeEntry? {
        val range = (target as RawBarcode).range
        if (range != null) {
            return RangeEntry(range.lower, 0, range.upper)
        }
        return null
    }

    /**
     * Transcodes one image with the request's rotation and resize options and passes the result
     * downstream. A null image is forwarded as null with the flags unchanged.
     */
    override fun transcodeImage(image: EncodedImageRef?, flags: Int) {
        var resultFlags = flags
        val producer = target as ResizeRotateConsumer
        val next = producer.consumer
        var extras: ExtraMap? = null
        if (image != null) {
            val factory = producer.transcoderFactory
            image.ensureMetadata()
            val transcoder = factory.createImageTranscoder(image.format, producer.resizingEnabled)
            val context = producer.context
            val listener = context.listener
            listener.onStart(context, "ResizeAndRotateProducer")
            val request = context.request
            val pool = producer.poolProvider.poolRef.value
            // The output buffer is sized from the pool's first bucket, and the outer finally
            // closes it on every path.
            val output = PooledOutputStream(pool, pool.bucketSizes[0])
            try {
                try {
                    val rotation = request.rotationOptions
                    val resize = request.resizeOptions
                    image.ensureMetadata()
                    val result = transcoder.transcode(image, output, rotation, resize, image.outputQuality)
                    val status = result.status
                    // Status 2 means failure; it is turned into an exception so the catch below
                    // reports it.
                    if (status == 2) {
                        throw RuntimeException("Error while transcoding the image")
                    }
                    // Set only after a successful transcode, so the failure listener may receive
                    // null extras.
                    extras = producer.extraMap(image, request.resizeOptions, result, transcoder.identifier())
                    val ref = ResourceRef.of(output.toPooledBuffer())
                    try {
                        val transcoded = EncodedImageRef(ref)
                        transcoded.format = result.outputFormat
                        try {
                            transcoded.readMetadata()
                            listener.onSuccess(context, "ResizeAndRotateProducer", extras)
                            // Any status other than 1 adds bit 0x10 to the flags, for example
                            // flags 0x1 become 0x11.
                            if (status != 1) {
                                resultFlags = resultFlags or 0x10
                            }
                            next.onNewResult(resultFlags, transcoded)
                        } finally {
                            // Closed after the consumer returns, so the consumer must take its own
                            // reference if it keeps the image.
                            transcoded.close()
                        }
                    } catch (e: Throwable) {
                        // On a failure the pooled buffer reference is closed before the error is
                        // rethrown to the outer catch.
                        ResourceRef.closeSafely(ref)
                        throw e
                    }
                    ref.close()
                } catch (e: Exception) {
                    listener.onFailure(context, "ResizeAndRotateProducer", e, extras)
                    // The listener always hears about the error, but it goes downstream only when
                    // bit 1 of the flags is set; otherwise the consumer receives nothing for this
                    // image.
                    if ((resultFlags and 1) == 1) {
                        next.onFailure(e)
                    }
                }
            } finally {
                output.close()
            }
            return
        }
        next.onNewResult(resultFlags, null)
    }

    /**
     * Wraps the block before handing it to the wrapped runner together with the same resume
     * handle.
     */
    override fun runWith(function: Function2<*, *, *>, handle: ResumeHandle): Any? {
        return (target as ContextRunner).runWith(WrappedBlock(function, null, 0), handle)
    }

    /**
     * Builds a contact snapshot. Null lists become empty lists, null entries inside lists are
     * skipped, and a missing person gives a null name.
     */
    override fun getSnapshot(): SnapshotInfo? {
        val snapshot = (target as RawBarcode).snapshot
        if (snapshot != null) {
            val person = snapshot.person
            val name = if (person != null) {
                // The name parts are passed with a fixed trailing 6.
                ChildTracker(person.givenName, person.middleName, person.familyName, 6)
            } else {
                null
            }
            val rawPhones = snapshot.phones
            val phones = ArrayList<PhoneEntry>()
            if (rawPhones != null) {
                for (phone in rawPhones) {
                    if (phone != null) {
                        phones.add(PhoneEntry(phone.number, phone.type))
                    }
                }
            }
            val rawEmails = snapshot.emails
            val emails = ArrayList<EmailEntry>()
            if (rawEmails != null) {
                for (email in rawEmails) {
                    if (email != null) {
                        emails.add(EmailEntry(email.address, email.subject, email.body))
                    }
                }
            }
            val links: List<String?> = snapshot.links?.asList() ?: ArrayList()
            val rawAddresses = snapshot.addresses
            val addresses = ArrayList<AddressEntry>()
            if (rawAddresses != null) {
                for (address in rawAddresses) {
                    if (address != null) {
                        addresses.add(AddressEntry(address.lines))
                    }
                }
            }
            return SnapshotInfo(name, snapshot.organization, snapshot.title, phones, emails, links, addresses)
        }
        return null
    }

    /**
     * Asks the first two sources in order and returns the factory of the first that supports the
     * type. target must be an array with at least two entries.
     */
    override fun getFactory(type: Class<*>): MessageSchemaInfo? {
        for (index in 0 until 2) {
            val source = (target as Array<MessageInfoSource>)[index]
            if (source.supportsType(type)) {
                return source.getFactory(type)
            }
        }
        // Reached only when neither source supports the type.
        Checks.fail("No factory is available for message type: " + type.name)
        return null
    }

    override fun createSettings(): UseCaseSettings {
        // Builds the settings from a snapshot of the bundle rather than the bundle itself.
        return StreamSharingSettings(OptionSnapshots.copyOf(target as OptionBundle))
    }

    /**
     * Uses the same order and the same two-entry limit as getFactory, so the two methods agree on
     * which types are supported.
     */
    override fun supportsType(type: Class<*>): Boolean {
        for (index in 0 until 2) {
            if ((target as Array<MessageInfoSource>)[index].supportsType(type)) {
                return true
            }
        }
        return false
    }

    override fun getDescription(): String? {
        return (target as RawBarcode).description
    }

    override fun toString(): String {
        return when (kind) {
            1 -> {
                val host = target as PropertyHost
                // Lists only the keys of the map stored under the first property, not its values.
                val keys = (PropertyReader.read(host.storage, PropertyHost.PROPERTIES[0]) as Map<*, *>).keys
                "$host: $keys"
            }
            else -> super.toString()
        }
    }

    /**
     * Fixed timings are returned as they are. Any other timing is wrapped with the clock's offset
     * negated, for example an offset of 30 gives OffsetTiming(-30, timing).
     */
    fun getWithDelay(timing: Timing): Timing {
        if (timing is FixedTiming) {
            return timing
        }
        return OffsetTiming(-(target as Clocked).offset(), timing)
    }

    override fun getRawBytes(): ByteArray? {
        return (target as RawBarcode).rawBytes
    }

    override fun getCornerPoints(): Array<Point>? {
        return null
    }

    suspend fun awaitReady() {
        throw NullPointerException()
    }

    /**
     * Copies address, subject and body into a new entry; a missing email gives null.
     */
    override fun getEmail(): EmailEntry? {
        val email = (target as RawBarcode).email ?: return null
        return EmailEntry(email.address, email.subject, email.body)
    }

    override fun getMessage(): MessageEntry? {
        val message = (target as RawBarcode).message
        if (message != null) {
            return MessageEntry(message.text, message.sender)
        }
        return null
    }

    companion object {
        @JvmField
        var instance: CompositeAdapter? = null
    }
}
