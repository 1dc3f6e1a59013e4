package hydraulic.factory.config

import com.typesafe.config.Config

import hydraulic.config.read

import java.lang.reflect.Type

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptConfigValueProperty<T, V>(private val config: Config, private val path: String, private val type: Type): ReadOnlyProperty<T, V?> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: T, property: KProperty<*>): V? {
        // Reads the config on every access with nothing cached, converted to the type given by the
        // caller, since V is erased here; the result is cast to V? unchecked.
        return config.read(path, type) as V?
    }
}
