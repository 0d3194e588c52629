package util

/**
 * A value computed on first use (LocaleRegistry's constants): Kotlin's own lazy under the name the
 * registry uses, usable as a property delegate and through [value].
 */
class LazyValue<out T>(initializer: () -> T) : Lazy<T> by lazy(initializer)
