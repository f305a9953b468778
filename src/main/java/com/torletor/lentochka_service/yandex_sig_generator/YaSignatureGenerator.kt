/*
 * Builds a yandexnavi route URL from a flat list of latitude/longitude values and a client id,
 * then signs it. getSignature pairs the numbers into points and adds them as query parameters,
 * then appends the client. It signs that URL string with SHA256withRSA through sha256rsa and
 * appends the Base64 signature as the final parameter.
 */
package com.torletor.lentochka_service.yandex_sig_generator

import android.net.Uri
import android.util.Base64
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec

class YaSignatureGenerator {

    /**
     * получить подпись
     * @param clientId идентификатор клиента
     * @param privateKey приватный ключ RSA256
     * @param coordsList координаты в одной строке (широта, долгота)
     * @return готовый URL для запуска яндекс навигатора
     */
    fun getSignature(clientId: String, privateKey: String, coordsList: List<Double>): String {
        // Pairs the values in order, so [55.7, 37.6, 59.9, 30.3] yields two points. An empty list
        // yields none, and the URL then carries only the client.
        val coordsAsCouple = getCoordsFromDouble(coordsList)
        val uriBuilder = Uri.parse("yandexnavi://build_route_on_map").buildUpon()
        if (coordsAsCouple.size == 1) {
            uriBuilder
                .appendQueryParameter("lat_to", coordsAsCouple.first().lat.toString())
                .appendQueryParameter("lon_to", coordsAsCouple.first().lon.toString())
        } else {
            coordsAsCouple.forEachIndexed { index, coords ->
                if (index == coordsAsCouple.lastIndex) {
                    uriBuilder
                        .appendQueryParameter("lat_to", coords.lat.toString())
                        .appendQueryParameter("lon_to", coords.lon.toString())
                } else {
                        // Every point before the last becomes a via point numbered by its index,
                        // such as lat_via_0, while the last point is always the destination.
                        uriBuilder
                            .appendQueryParameter("lat_via_$index", coords.lat.toString())
                            .appendQueryParameter("lon_via_$index", coords.lon.toString())
                }
            }
        }
        uriBuilder
            .appendQueryParameter("client", clientId)
            .build()
        val uri = uriBuilder.build().buildUpon()
        // The signed string holds the route and the client but no signature parameter, which is
        // added only to the copy held in uri.
        val urlToEncode = uriBuilder.toString()
        val signature = sha256rsa(privateKey, urlToEncode)
        return uri
            .appendQueryParameter("signature", signature)
            .build()
            .toString()
    }

    private fun getCoordsFromDouble(coordsList: List<Double>): List<Coords> {
        // An odd-length list fails at coordsList[i+1] with an index exception.
        val outList = mutableListOf<Coords>()
        (0..coordsList.lastIndex step 2).forEach { i ->
            outList.add(Coords(coordsList[i], coordsList[i+1]))
        }
        return outList
    }

    private data class Coords(val lat: Double, val lon: Double)

    fun sha256rsa(key: String?, data: String): String {
        var signature: String
        /**
         * Drops the PEM BEGIN/END lines and all whitespace so only the Base64 of a PKCS#8 key
         * remains. A null key throws here, outside the try.
         */
        val private_key_data = key!!
            .replace(Regex("-----\\w+ PRIVATE KEY-----"), "")
            .replace(Regex("\\s"), "")
        try {
            val kf: KeyFactory = KeyFactory.getInstance("RSA")
            val keysp = PKCS8EncodedKeySpec(Base64.decode(private_key_data, Base64.DEFAULT))
            val rsa: Signature = Signature.getInstance("SHA256withRSA")
            val k: PrivateKey = kf.generatePrivate(keysp)

            rsa.initSign(k)
            rsa.update(data.toByteArray(Charsets.UTF_8))
            signature = Base64.encodeToString(rsa.sign(), Base64.NO_WRAP)
        } catch (e: Exception) {
            // Any decoding, key parsing or signing failure surfaces as this exception.
            throw SecurityException("Error calculating cipher data. SIC!")
        }
        return signature
    }
}
