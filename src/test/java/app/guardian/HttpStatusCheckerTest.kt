/*
 * Checks that statuses 200 through 299 pass, while 199 and 300 throw IllegalStateException with
 * the label and status joined, as in sync_300.
 */
package app.guardian

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class HttpStatusCheckerTest {
    @Test
    fun onlyTwoHundredsPass() {
        HttpStatusChecker.instance.checkHttpStatus(200, "sync")
        HttpStatusChecker.instance.checkHttpStatus(299, "sync")
        for (status in listOf(199, 300)) {
            val error = assertThrows(IllegalStateException::class.java) {
                HttpStatusChecker.instance.checkHttpStatus(status, "sync")
            }
            assertEquals("sync_$status", error.message)
        }
    }
}
