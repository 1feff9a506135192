package http.client

import http.client.impl.connection.ConnectionPool
import http.client.impl.tasks.TaskRunner
import java.util.concurrent.TimeUnit

internal class ConnectionPoolHolder
{
    // Each holder builds its own pool on the shared TaskRunner.INSTANCE.
    val `connectionPool` = ConnectionPool(TaskRunner.INSTANCE, 5, 5L, TimeUnit.MINUTES)
}
