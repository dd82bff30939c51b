// Stand-in for the product's thread-local holder: one value a thread, its holder made on first use.
package cinnamon.core

final class LazyThreadLocal[T] {
  private val values = ThreadLocal.withInitial[LazyThreadLocal.LazyThreadLocalValue[T]](() => new LazyThreadLocal.LazyThreadLocalValue[T])

  def getLazyValue: LazyThreadLocal.LazyThreadLocalValue[T] = values.get
}

object LazyThreadLocal {
  /** The value of one thread; `get` is null while unset. */
  final class LazyThreadLocalValue[T] {
    private var value: T = _

    def get: T = value
    def set(value: T): Unit = this.value = value
    def remove(): Unit = value = null.asInstanceOf[T]
  }
}
