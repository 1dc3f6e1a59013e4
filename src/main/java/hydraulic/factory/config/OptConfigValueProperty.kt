package hydraulic.factory.config

import com.fasterxml.jackson.core.type.TypeReference
import com.typesafe.config.Config

import hydraulic.config.read

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptConfigValueProperty<T, V>(private val config: Config, private val path: String): ReadOnlyProperty<T, V?> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: T, property: KProperty<*>): V? {
        // Reads the config on every access with nothing cached; the result is cast to V?
        // unchecked.
        return config.read(path, object : TypeReference<V>() {}.type) as V?
    }
}
