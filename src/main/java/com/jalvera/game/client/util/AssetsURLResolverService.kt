/*
 * Probes several base URLs in parallel with a HEAD request for the ping file and keeps the first
 * one that answers with status 200. Starting resolution moves the shared state from NONE to
 * RESOLVING. The first successful probe sets RESOLVED and records its URL. A watcher task sets
 * FAILED if every probe finishes without success. Tasks given to runNetworkTaskAfterResolution run
 * at once with the resolved URL, or wait on the same executor for the outcome.
 */
package com.jalvera.game.client.util

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicReference

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AssetsURLResolverService @Inject constructor() {

    companion object {
        private const val PING_FILE = "assets/server.properties"
        // A server that accepts the connection but never answers fails its probe after this long.
        private const val PING_TIMEOUT_MILLIS = 10_000
    }

    @Volatile
    private var url: String? = null
    private val urls = mutableListOf<String>()
    private val state = AtomicReference(ResolverState.NONE)
    private lateinit var executor: ExecutorService
    /**
     * Only the first call does anything, and the URLs from later calls are ignored. The pool has
     * one thread per URL plus one for the watcher, so all probes can start at once.
     */
    fun setAndResolveOnSeparateThread(urlsToAdd: List<String>) {
        synchronized(this) {
            if (state.get() == ResolverState.NONE) {
                this.urls += urlsToAdd
                state.set(ResolverState.RESOLVING)
                executor = Executors.newFixedThreadPool(urls.size + 1)
                resolveURL()
            }
        }
    }

    private fun resolveURL() {
        val futures = mutableListOf<Future<*>>()
        for (baseURL in urls) {
            val future = executor.submit {
                try {
                    val url = URL("$baseURL$PING_FILE")
                    val connection = (url.openConnection() as HttpURLConnection).apply {
                        requestMethod = "HEAD"
                        connectTimeout = PING_TIMEOUT_MILLIS
                        readTimeout = PING_TIMEOUT_MILLIS
                    }
                    val responseCode = connection.getResponseCode()
                    // The check and the set happen under the state lock, so when several servers
                    // answer 200, only the first to get here records its URL.
                    synchronized(state) {
                        if (state.get() == ResolverState.RESOLVED) {
                            return@submit
                        } else if (responseCode == 200) {
                            if (state.get() == ResolverState.RESOLVED) {
                                return@submit
                            } else {
                                state.set(ResolverState.RESOLVED)
                                this.url = baseURL
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            }
            futures += future
        }
        // The watcher polls once a second until every probe is done or one has resolved. If all
        // servers fail, it runs until the last probe ends, then sets FAILED.
        executor.execute {
            var notCompleted = true
            while (notCompleted) {
                var completed = true
                futures.forEach { future ->
                    completed = completed && future.isDone
                }
                if (state.get() == ResolverState.RESOLVED) {
                    completed = true
                } else {
                    Thread.sleep(1000)
                }
                notCompleted = !completed
            }
            if (state.get() != ResolverState.RESOLVED) {
                state.set(ResolverState.FAILED)
            }
        }
    }

    fun getURL() = url

    fun dispose() {
        executor.shutdown()
    }

    /**
     * If resolution has already failed, the task is dropped silently. Otherwise it runs with the
     * URL once resolution succeeds, and never runs if resolution fails.
     */
    fun runNetworkTaskAfterResolution(task: (String?) -> Unit) {
        if (state.get() == ResolverState.RESOLVED) {
            task(url)
        } else {
            synchronized(this) {
                if (state.get() == ResolverState.FAILED) {
                    return
                }
                executor.execute {
                    while (state.get() == ResolverState.RESOLVING || state.get() == ResolverState.NONE) {
                        Thread.sleep(100)
                    }
                    if (state.get() == ResolverState.RESOLVED) {
                        task(url)
                    }
                }
            }
        }
    }

    private enum class ResolverState {
        NONE,
        RESOLVING,
        RESOLVED,
        FAILED
    }
}
