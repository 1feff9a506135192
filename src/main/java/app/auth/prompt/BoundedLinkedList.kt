package app.auth.prompt

import java.util.LinkedList

class BoundedLinkedList<E>(private val capacity: Int) : LinkedList<E>() {

    // Drops the oldest element once the list has grown past its capacity
    override fun add(element: E): Boolean {
        if (super.size >= this.capacity) {
            super.remove()
        }
        super.add(element)
        return true
    }

    override fun removeAt(index: Int): E {
        return super.removeAt(index)
    }

    override val size: Int
        get() = super.size
}
