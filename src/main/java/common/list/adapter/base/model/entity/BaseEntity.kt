/*
 * Base list entity; isPlaceholder is false unless a subclass overrides it.
 */
package common.list.adapter.base.model.entity

open class BaseEntity {
    open fun isPlaceholder(): Boolean = false
}
