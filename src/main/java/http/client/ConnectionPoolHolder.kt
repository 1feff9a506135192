/*
 * Holds one OkHttp connection pool that keeps up to five idle connections for five minutes.
 */
package http.client

import java.util.concurrent.TimeUnit
import okhttp3.internal.concurrent.TaskRunner
import okhttp3.internal.connection.RealConnectionPool

internal class ConnectionPoolHolder
{
    val `connectionPool` = RealConnectionPool(TaskRunner.INSTANCE, 5, 5L, TimeUnit.MINUTES)
}
