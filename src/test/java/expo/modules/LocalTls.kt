package expo.modules

import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

// TLS for an https server on 127.0.0.1: a self-signed key pair made by the JDK's keytool, served
// and trusted by this context alone.
fun localTls(): SSLContext {
  val pass = "secret".toCharArray()
  val store = File(Files.createTempDirectory("tls").toFile().apply { deleteOnExit() }, "k.p12").apply { deleteOnExit() }
  val keytool = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "s",
    "-keyalg", "EC", "-keystore", store.path, "-storetype", "PKCS12", "-storepass", "secret", "-dname", "CN=localhost",
    "-ext", "SAN=ip:127.0.0.1", "-validity", "2").redirectErrorStream(true).start()
  check(keytool.waitFor() == 0)
  val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, pass) } }
  return SSLContext.getInstance("TLS").apply {
    init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, pass) }.keyManagers,
      TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers, null)
  }
}
