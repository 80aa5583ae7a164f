package com.lorsatra.pgpstarbucks

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.NoSuchProviderException
import java.security.SecureRandom
import java.security.Security
import java.util.Base64
import java.util.Date

import org.bouncycastle.bcpg.ArmoredOutputStream
import org.bouncycastle.bcpg.CompressionAlgorithmTags
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openpgp.PGPCompressedData
import org.bouncycastle.openpgp.PGPCompressedDataGenerator
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator
import org.bouncycastle.openpgp.PGPEncryptedDataList
import org.bouncycastle.openpgp.PGPException
import org.bouncycastle.openpgp.PGPLiteralData
import org.bouncycastle.openpgp.PGPLiteralDataGenerator
import org.bouncycastle.openpgp.PGPObjectFactory
import org.bouncycastle.openpgp.PGPPrivateKey
import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection
import org.bouncycastle.openpgp.PGPSecretKey
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection
import org.bouncycastle.openpgp.PGPUtil

class PGPUtils private constructor() {
    init {
        // Throwing here stops the class from being instantiated, even through reflection; every
        // member lives in the companion.
        throw AssertionError()
    }

    companion object {
        /**
         * A simple routine that reads a key ring from the stream and loads the first available key
         * suitable for encryption.
         *
         * @throws IOException
         * @throws PGPException
         */
        @JvmStatic
        @Throws(IOException::class, PGPException::class)
        fun readPublicKey(`in`: InputStream?): PGPPublicKey {
            // The decoder stream accepts both ASCII-armored and binary key rings.
            val pgpPub = PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(`in`))

            //
            // we just loop through the collection till we find a key suitable for encryption, in the real
            // world you would probably want to be a bit smarter about this.
            //
            val rIt = pgpPub.keyRings
            while (rIt.hasNext()) {
                val kRing: PGPPublicKeyRing = rIt.next() as PGPPublicKeyRing
                val keyIt = kRing.publicKeys
                while (keyIt.hasNext()) {
                    val k: PGPPublicKey = keyIt.next() as PGPPublicKey
                    // Returns the first encryption-capable key in ring order, so a signing-only
                    // primary key is passed over for its subkey.
                    if (k.isEncryptionKey) {
                        return k
                    }
                }
            }
            // This is not among the exceptions caught by encrypt(String, String), so it reaches
            // that method's caller.
            throw IllegalArgumentException("Can't find encryption key in key ring.")
        }

        /**
         * Search a secret key ring collection for a secret key corresponding to keyID if it
         * exists.
         *
         * @param pgpSec a secret key ring collection.
         * @param keyID keyID we want.
         * @param pass passphrase to decrypt secret key with.
         * @throws PGPException
         * @throws NoSuchProviderException
         */
        @JvmStatic
        @Throws(PGPException::class, NoSuchProviderException::class)
        fun findSecretKey(
                pgpSec: PGPSecretKeyRingCollection,
                keyID: Long, pass: CharArray?): PGPPrivateKey? {
            // Null lets decrypt move on to the next recipient when this key ID is not in the
            // collection.
            val pgpSecKey: PGPSecretKey = pgpSec.getSecretKey(keyID) ?: return null
            // Requires the "BC" provider to be registered; a wrong passphrase makes extraction
            // throw PGPException.
            return pgpSecKey.extractPrivateKey(pass, "BC")
        }

        /**
         * decrypt the passed in message bytes
         *
         * @throws IOException
         * @throws PGPException
         * @throws NoSuchProviderException
         */
        @JvmStatic
        @Throws(IOException::class, PGPException::class, NoSuchProviderException::class)
        fun decrypt(
                encrypted: ByteArray?,
                keyIn: InputStream?,
                password: CharArray?): ByteArray {
            var `in`: InputStream = ByteArrayInputStream(encrypted)

            `in` = PGPUtil.getDecoderStream(`in`)
            val pgpF = PGPObjectFactory(`in`)
            val enc: PGPEncryptedDataList
            val o: Any? = pgpF.nextObject()

            //
            // the first object might be a PGP marker packet.
            //
            enc = if (o is PGPEncryptedDataList) {
                o
            } else {
                // Reading one more object skips a marker packet; anything other than an encrypted
                // data list fails the cast.
                pgpF.nextObject() as PGPEncryptedDataList
            }

            //
            // find the secret key
            //
            val it: Iterator<*> = enc.encryptedDataObjects
            var sKey: PGPPrivateKey? = null
            var pbe: PGPPublicKeyEncryptedData? = null
            val pgpSec = PGPSecretKeyRingCollection(
                    PGPUtil.getDecoderStream(keyIn)
            )
            // Stops at the first recipient whose secret key is present; pbe then holds that
            // recipient's packet.
            while (sKey == null && it.hasNext()) {
                pbe = it.next() as PGPPublicKeyEncryptedData
                sKey = findSecretKey(pgpSec, pbe.keyID, password)
            }
            if (sKey == null) {
                throw IllegalArgumentException("secret key for message not found.")
            }
            val clear: InputStream = pbe!!.getDataStream(sKey, "BC")
            var pgpFact = PGPObjectFactory(clear)
            // Expects compressed data wrapping literal data, the same layering encrypt produces;
            // other layouts fail the casts.
            val cData: PGPCompressedData = pgpFact.nextObject() as PGPCompressedData
            pgpFact = PGPObjectFactory(cData.dataStream)
            val ld = pgpFact.nextObject() as PGPLiteralData
            val unc: InputStream = ld.inputStream
            var ch: Int
            val out = ByteArrayOutputStream()
            while (unc.read().also { ch = it } >= 0) {
                out.write(ch)
            }
            val returnBytes: ByteArray = out.toByteArray()
            out.close()
            return returnBytes
        }

        @JvmStatic
        @Throws(IOException::class, PGPException::class, NoSuchProviderException::class)
        fun encrypt(
                clearData: ByteArray,
                encKey: PGPPublicKey?,
                fileName: String?,
                withIntegrityCheck: Boolean,
                armor: Boolean
        ): ByteArray {
            val encOut = ByteArrayOutputStream()

            var out: OutputStream = encOut
            if (armor) {
                out = ArmoredOutputStream(out)
            }

            val bOut = ByteArrayOutputStream()

            val comData = PGPCompressedDataGenerator(
                    CompressionAlgorithmTags.ZIP
            )
            // Literal data goes into the compressor, which writes into bOut; the result is
            // buffered whole because the encryption stream is opened with its exact length.
            val cos = comData.open(bOut) // open it with the final
            // destination

            val lData = PGPLiteralDataGenerator()

            val pOut = lData.open(
                    cos,  // the compressed output stream
                    PGPLiteralData.BINARY,
                    fileName ?: PGPLiteralData.CONSOLE,
                    clearData.size.toLong(),  // length of clear data
                    Date() // current time
            )

            pOut.write(clearData)
            // The inner generator must close before the outer one, so every byte reaches the
            // compressor before its trailer is written.
            lData.close()
            comData.close()

            val cPk = PGPEncryptedDataGenerator(
                    SymmetricKeyAlgorithmTags.CAST5, withIntegrityCheck, SecureRandom(), "BC"
            )

            cPk.addMethod(encKey)

            val bytes = bOut.toByteArray()

            // The declared length must match the bytes written, e.g. 120 compressed bytes are
            // opened with length 120.
            val cOut = cPk.open(
                    out, bytes.size.toLong() // length of compressed data
            )

            cOut.write(bytes) // obtain the actual bytes from the
            // compressed stream

            cOut.close()

            // With armor on, closing writes the footer; encOut holds a complete message only after
            // this.
            out.close()

            return encOut.toByteArray()
        }

        @JvmStatic
        @Throws(IOException::class)
        fun getBytesFromFile(file: File): ByteArray {
            val stream = FileInputStream(file)
            val bytes = ByteArray(file.length().toInt())
            var offset: Int = 0
            var numRead: Int = 0
            // read returns -1 at end of file, which ends the loop early so the check below throws.
            while (offset < bytes.size &&
                    stream.read(bytes, offset, bytes.size - offset).also { numRead = it } >= 0
            ) {
                offset += numRead
            }

            // Ensure all the bytes have been read in
            if (offset < bytes.size) {
                throw IOException("Could not completely read file " + file.name)
            }
            stream.close()
            return bytes
        }

        @JvmStatic
        fun init() {
            // With no provider registered under the BC name, nothing is added here.
            val provider = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) ?: return
            val isValidProvider = provider.javaClass == BouncyCastleProvider::class.java
            if (!isValidProvider) {
                /*
                 * Android registers its own BC provider. As it might be outdated and might not include
                 * all needed algorithms, we have to swap the provider with BC's latest provider.
                 */
                Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME)
                // Position 1 gives it preference over every other provider.
                Security.insertProviderAt(BouncyCastleProvider(), 1)
            }
        }

        /**
         * Strings are converted with UTF-8. The result is Base64 of the armored bytes, so 300
         * armored bytes become 400 characters; null means a caught error.
         */
        fun encrypt(key: String, data: String): String? {
            val messageBytes = data.toByteArray()
            try {
                val keyBytes = key.toByteArray()
                encrypt(
                    clearData = messageBytes,
                    encKey = keyBytes.run { PGPUtils.readPublicKey(ByteArrayInputStream(this)) },
                    fileName = null,
                    withIntegrityCheck = true,
                    armor = true
                ).run {
                    // This return leaves the enclosing encrypt, not just the run block.
                    return Base64.getEncoder().encodeToString(this)
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: PGPException) {
                e.printStackTrace()
            } catch (e: NoSuchProviderException) {
                e.printStackTrace()
            }

            return null
        }
    }
}
