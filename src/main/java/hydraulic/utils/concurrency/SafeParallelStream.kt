@file:JvmName("SafeParallelStream")

package hydraulic.utils.concurrency

import java.util.stream.Stream

/** A parallel stream that keeps the collection's encounter order. */
@JvmName("parallelStreamOf")
fun <T> Collection<T>.safeParallelStream(): Stream<T> = parallelStream()

fun <T> safeParallelStream(collection: Collection<T>): Stream<T> = collection.safeParallelStream()
