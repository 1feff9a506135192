package app.auth.prompt

import java.util.Comparator
import org.minidns.hla.ResolverApi
import org.minidns.record.SRV

internal class SrvLookupTask(
        private val domain: String,
        private val callback: (List<String>) -> Unit
) : Runnable {

    internal class SrvRecordComparator<T>(private val variant: Int) : Comparator<T> {
        /**
         * Variant 0 compares weight and any other variant compares priority. Elements that are not SRV throw
         * ClassCastException.
         */
        override fun compare(o1: T, o2: T) =
                if (variant == 0)
                    compareValues((o1 as SRV).weight, (o2 as SRV).weight)
                else
                    compareValues((o1 as SRV).priority, (o2 as SRV).priority)
    }

    override fun run() {
        val result = mutableListOf<String>()
        try {
            val srvResult = ResolverApi.INSTANCE.resolve(domain, SRV::class.java)
            if (srvResult.wasSuccessful()) {
                // sortedWith is stable, so the second sort orders by priority and keeps the weight order among
                // equal priority values.
                val sorted = srvResult.answers
                        .sortedWith(SrvRecordComparator(0))
                        .sortedWith(SrvRecordComparator(1))
                result += sorted.map { "${it.target}:${it.port}" }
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
