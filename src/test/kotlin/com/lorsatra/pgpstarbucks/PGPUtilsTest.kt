/*
 * Tests the encryption tool end to end and through the PGPUtils calls, using a key pair stored as
 * test resources. The command-line test starts the application in a separate JVM and checks its
 * exit code, its printed text and the file it writes. The library test round-trips arbitrary bytes
 * and checks the error messages for missing keys. The last test checks that init replaces a
 * registered provider that only borrows the Bouncy Castle name.
 */
package com.lorsatra.pgpstarbucks

import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import java.security.Provider
import java.security.Security
import java.util.Base64

import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PGPUtilsTest {
    init {
        // JUnit creates a new instance for each test, so this registration runs before every test.
        Security.addProvider(BouncyCastleProvider())
    }

    private val publicKey = File(javaClass.getResource("/public.asc")!!.toURI())
    private val password = "starbucks".toCharArray()

    /**
     * Each call opens a new stream, so each decrypt call gets an unread key stream.
     */
    private fun secretKey() = javaClass.getResourceAsStream("/secret.asc")

    private fun run(vararg args: String): Pair<Int, String> {
        val java = File(System.getProperty("java.home"), "bin/java").path
        // The child JVM uses the test classpath, so it runs the compiled application directly;
        // stderr is merged so error messages appear in the captured text.
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.lorsatra.pgpstarbucks.ApplicationKt", *args)
            .redirectErrorStream(true).start()
        // The output is read fully before waitFor, so a full pipe buffer cannot block the child
        // process.
        val output = process.inputStream.bufferedReader().readText()
        return process.waitFor() to output
    }

    @Test
    fun programEncryptsTextToKeyFileAndWritesOutput() {
        val dir = Files.createTempDirectory("pgpstarbucks").toFile()
        // The parent directory does not exist yet, so this checks that the program creates it.
        val output = File(dir, "missing/out.txt")
        val (code, printed) = run(publicKey.path, "hello starbucks", output.path)
        assertEquals(printed, 0, code)
        assertEquals(printed.trim(), output.readText())
        val encrypted = Base64.getDecoder().decode(output.readText())
        assertEquals("hello starbucks", String(PGPUtils.decrypt(encrypted, secretKey(), password)))

        val blank = File(dir, "blank.txt")
        val (blankCode, blankPrinted) = run(publicKey.path, " ", blank.path)
        assertEquals(1, blankCode)
        assertEquals("content is blank", blankPrinted.trim())
        assertFalse(blank.exists())

        val truncated = File(dir, "truncated.asc")
        // Keeping only the first 300 characters leaves an unusable key file.
        truncated.writeText(publicKey.readText().take(300))
        // The blank path is reused to show that a failed run writes no file.
        val (failedCode, failedPrinted) = run(truncated.path, "hello starbucks", blank.path)
        assertEquals(1, failedCode)
        assertTrue(failedPrinted.trim().endsWith("encryption failed."))
        assertFalse(blank.exists())
    }

    @Test
    fun encryptedFileBytesDecryptBackOnlyWithTheSecretKey() {
        val file = File.createTempFile("clear", ".bin")
        // Zero and -1 bytes check that non-text content survives the round trip.
        file.writeBytes(byteArrayOf(0, 1, 2, -1, 'a'.code.toByte()))
        val clear = PGPUtils.getBytesFromFile(file)
        val key = PGPUtils.readPublicKey(publicKey.inputStream())
        val encrypted = PGPUtils.encrypt(clear, key, file.name, false, false)

        assertArrayEquals(file.readBytes(), PGPUtils.decrypt(encrypted, secretKey(), password))
        val missing = assertThrows(IllegalArgumentException::class.java) {
            // An empty stream holds no secret keys at all.
            PGPUtils.decrypt(encrypted, ByteArrayInputStream(ByteArray(0)), password)
        }
        assertEquals("secret key for message not found.", missing.message)
        val noKey = assertThrows(IllegalArgumentException::class.java) {
            PGPUtils.readPublicKey(ByteArrayInputStream(ByteArray(0)))
        }
        assertEquals("Can't find encryption key in key ring.", noKey.message)
    }

    @Test
    fun initSwapsForeignProviderNamedBC() {
        Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME)
        // This provider registers under the Bouncy Castle name but is a different class.
        Security.addProvider(object : Provider(BouncyCastleProvider.PROVIDER_NAME, "1.0", "foreign") {})
        PGPUtils.init()
        assertEquals(BouncyCastleProvider::class.java, Security.getProvider(BouncyCastleProvider.PROVIDER_NAME).javaClass)
    }
}
