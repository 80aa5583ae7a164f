/*
 * Reads an armored public key from the file named by the first argument, encrypts the second
 * argument's text with it, and prints the Base64-encoded armored result. A third argument, if
 * present, is a path that also receives the result. Missing arguments, a missing key file, blank
 * text or failed encryption exit with status 1.
 */
package com.lorsatra.pgpstarbucks

import java.io.File
import java.security.Security
import kotlin.system.exitProcess
import org.bouncycastle.jce.provider.BouncyCastleProvider

fun main(args: Array<String>) {
    // PGPUtils requests the "BC" provider by name, so it must be registered before encrypting.
    val provider = BouncyCastleProvider()
    Security.addProvider(provider)

    if (args.size < 2) {
        println("arguments are missing.")
        exitProcess(1)
    }

    val filePath = File(args.first())
    val content = args[1]

    if (!filePath.exists()) {
        println("file path does not exist.")
        exitProcess(1)
    }

    if (content.isBlank()) {
        println("content is blank")
        exitProcess(1)
    }

    val fileKeyContent = filePath.readText()

    val result = PGPUtils.encrypt(fileKeyContent, content)
    if (result == null) {
        println("encryption failed.")
        exitProcess(1)
    }
    val outputPath = args.getOrNull(2)
    if (outputPath != null) {
        val file = File(outputPath)
        if (file.exists()) {
            file.delete()
        }
        // parentFile is null for a bare file name, so directories are created only when the path
        // has a directory part.
        if (file.parentFile != null && !file.parentFile.exists()) {
            file.parentFile.mkdirs()
        }
        file.writeText(result)
    }

    println(result)

    exitProcess(0)
}
