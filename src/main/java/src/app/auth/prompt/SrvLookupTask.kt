package app.auth.prompt

import java.util.Comparator
import z.b.k.a_2
import z.b.n.w_2

internal class SrvLookupTask(
        private val domain: String,
        private val callback: (List<String>) -> Unit
) : Runnable {

    internal class SrvRecordComparator<T>(private val variant: Int) : Comparator<T> {
        /**
         * Variant 0 compares l and any other variant compares k. Elements that are not w_2 throw
         * ClassCastException.
         */
        override fun compare(o1: T, o2: T) =
                if (variant == 0)
                    compareValues((o1 as w_2).l, (o2 as w_2).l)
                else
                    compareValues((o1 as w_2).k, (o2 as w_2).k)
    }

    override fun run() {
        val result = mutableListOf<String>()
        try {
            val srvResult = a_2.b_4.a(domain)
            if (srvResult.b()) {
                // sortedWith is stable, so the second sort orders by k and keeps the l order among
                // equal k values.
                val sorted = srvResult.a()
                        .sortedWith(SrvRecordComparator(0))
                        .sortedWith(SrvRecordComparator(1))
                result += sorted.map { "${it.n}:${it.m}" }
            }
        } catch (e: Exception) {
            // a failed lookup leaves the result empty
        } finally {
            // Runs on success, a failed lookup and an exception, so the callback always fires,
            // possibly with an empty list.
            callback(result)
        }
    }
}
