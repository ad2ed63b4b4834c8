/*
 * Abstract lookup from a Throwable class to a throwable-mapping function.
 */
package unnamed

abstract class ExceptionMapperBase {
    abstract fun findMapper(javaClazz: Class<out Throwable>): (Throwable) -> Throwable?
}
