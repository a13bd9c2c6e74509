// Stand-in for an outside logging library: hands on to Timber, so its loggers are the planted trees.
package logging.core

import timber.log.Timber

object L {
    fun loggerCount(): Int = Timber.treeCount()

    fun debug(message: String) = Timber.d(message)
}
