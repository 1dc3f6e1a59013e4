/*
 * Something that can describe itself in a single string.
 */
package hydraulic.factory.builds

interface Summarizable {
    fun summarize(): String
}
