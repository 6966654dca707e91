// Stand-in for Google Play services' client base class, a host service not rebuilt here: only q(), the connected service.
package com.google.android.gms.common.internal

abstract class a {
    abstract fun q(): Any
}
