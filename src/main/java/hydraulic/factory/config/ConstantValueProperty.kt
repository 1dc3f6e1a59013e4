/*
 * A read-only delegate that returns the value it was built with on every read.
 */
package hydraulic.factory.config

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ConstantValueProperty<T, V>(private val value: V): ReadOnlyProperty<T, V> {
    override fun getValue(thisRef: T, property: KProperty<*>): V {
        return value
    }
}
