/*
 * Implements a hardware key vault on the Windows TPM crypto provider by starting a fixed
 * PowerShell script as a child process for every operation. Each public method checks the alias
 * and passes an operation name plus base64 arguments to call(), which writes them TAB-separated to
 * stdin and parses the last status line of the output. Keys from open and create are wrapped in
 * the inner Key class, which holds the alias, purpose and SPKI public key and sends sign and
 * derive back through call(). Apart from that alias, no key state is held between calls, because
 * the script reopens the key by name for each key operation. ecdhPublicBlob turns a peer's X.509
 * key into the raw blob that the script imports.
 */
package su.garrotec.lios.host.vault

import java.math.BigInteger
import java.security.interfaces.ECPublicKey
import java.util.Base64

import su.garrotec.desktop.lios.CommandRunner
import su.garrotec.link.vault.HardwareKeyVault
import su.garrotec.link.vault.KeyProtection
import su.garrotec.link.vault.KeyPurpose
import su.garrotec.link.vault.KeyVaultCrypto
import su.garrotec.link.vault.VaultKey
import su.garrotec.link.identity.b64
import su.garrotec.link.identity.unb64

/**
 * Хранилище ключей Windows в TPM через «Microsoft Platform Crypto Provider».
 *
 * ECDSA и создание/открытие/удаление ключей — через .NET CNG; ECDH — через
 * NCrypt напрямую: ECCPUBLICBLOB пира + SecretAgreement в TPM + KDF HASH/SHA-256
 * (prepend = info). Ключ из TPM не извлекается (ExportPolicy None).
 *
 * Вызов через powershell.exe (base64-команда), обмен:
 *   stdin:  OP \t alias [\t arg]    (arg — base64)
 *   stdout: OK [base64] | NONE | ERR <msg>
 * Публичные ключи приходят как ECCPUBLICBLOB и переводятся в X.509 SPKI.
 */
class WindowsTpmKeyVault(
    private val run: CommandRunner = CommandRunner.SYSTEM,
) : HardwareKeyVault {

    override val name = "Windows TPM"

    override fun protection() = KeyProtection.TPM

    /** Есть ли TPM-провайдер на этой машине (если нет — звонки падают). */
    fun available(): Boolean = runCatching { call("probe", "x") == "" }.getOrDefault(false)

    /**
     * Starts one powershell.exe per call and passes the script as ENCODED. The first element of
     * the result is reported as the exit code, and the second is scanned as text output. Earlier
     * noise lines are ignored because only the last matching status line counts.
     */
    private fun call(vararg args: String): String {
        // Аргументы идут на stdin через TAB.
        val res = run.run(
            listOf("powershell.exe", "-NoProfile", "-NonInteractive", "-EncodedCommand", ENCODED),
            args.joinToString("\t").toByteArray(Charsets.US_ASCII),
        )
        // Берём последнюю строку, начинающуюся с OK/ERR или равную NONE.
        val line = res.second.lineSequence()
            .map { it.replace("\uFEFF", "").trim() }
            .lastOrNull { it.startsWith("OK") || it.startsWith("ERR") || it == "NONE" }
            ?: error("TPM не ответил (код ${res.first})")
        // Only the script's 'open' branch prints NONE. open turns this exception into null, while
        // other callers would see it propagate.
        if (line == "NONE") throw NoSuchElementException()
        // Script failures become an IllegalStateException whose message is cut to 200 characters.
        if (line.startsWith("ERR")) error("TPM: ${line.removePrefix("ERR").trim().take(200)}")
        // A bare "OK" yields an empty string, which available() relies on. For example, "OK QUJD"
        // yields "QUJD".
        return line.removePrefix("OK").trim()
    }

    override fun open(alias: String, purpose: KeyPurpose): VaultKey? {
        // The alias goes unescaped into the TAB-separated stdin line and into the key name
        // 'garrotec-'+alias, so it must match ALIAS first.
        require(ALIAS.matches(alias)) { "имя ключа: $alias" }
        // Only the NONE answer is caught here. ERR answers and missing output still throw.
        val blob = try {
            unb64.decode(call("open", alias))
        } catch (e: NoSuchElementException) {
            return null
        }
        return Key(alias, purpose, blob)
    }

    override fun create(alias: String, purpose: KeyPurpose): VaultKey {
        require(ALIAS.matches(alias)) { "имя ключа: $alias" }
        // Any purpose other than AGREE creates an ECDSA P-256 key. The script first deletes an
        // existing key with the same name, so create replaces a key rather than failing on it.
        val blob = unb64.decode(call("create", alias, if (purpose == KeyPurpose.AGREE) "agree" else "sign"))
        return Key(alias, purpose, blob)
    }

    override fun delete(alias: String) {
        require(ALIAS.matches(alias)) { "имя ключа: $alias" }
        // This succeeds even when the key does not exist, because the script checks for it and
        // answers OK either way.
        call("delete", alias)
    }

    /**
     * Declared inner so that its operations can use the outer vault's call() and CommandRunner.
     */
    private inner class Key(
        override val alias: String,
        override val purpose: KeyPurpose,
        publicBlob: ByteArray,
    ) : VaultKey {
        override val protection = KeyProtection.TPM
        /**
         * The blob is the public key for both purposes.
         */
        override val publicKey = KeyVaultCrypto.eccPublicBlobToSpki(publicBlob) // X.509 SPKI

        /**
         * The whole message is sent base64-encoded. The script hashes it with SHA-256 inside the
         * TPM and returns the fixed-length r||s form, which is converted to DER here.
         */
        override fun sign(data: ByteArray): ByteArray {
            // Calling this on an AGREE key throws IllegalStateException before any process is
            // started.
            check(purpose == KeyPurpose.SIGN) { "ключ только для согласования" }
            val p1363 = unb64.decode(call("sign", alias, b64.encodeToString(data)))
            return KeyVaultCrypto.p1363ToDer(p1363) // наш контракт — DER
        }

        /**
         * The peer key arrives as X.509 SPKI and is converted to the raw blob the script imports.
         * info is used as the hash KDF prepend, and the script always returns a 32-byte buffer.
         */
        override fun derive(peerPublicKey: ByteArray, info: ByteArray): ByteArray {
            check(purpose == KeyPurpose.AGREE) { "ключ только для подписи" }
            // With an empty info, the script passes only the hash-algorithm buffer to the KDF, so
            // nothing is prepended.
            val peer = ecdhPublicBlob(peerPublicKey)
            return unb64.decode(
                call("derive", alias, b64.encodeToString(peer), b64.encodeToString(info)),
            )
        }
    }

    companion object {
        /** X.509 SPKI → сырой ECCPUBLICBLOB (для импорта в TPM). */
        fun ecdhPublicBlob(spki: ByteArray): ByteArray {
            // A non-EC key makes this cast throw ClassCastException.
            val pub = KeyVaultCrypto.publicKey(spki) as ECPublicKey
            val pt = pub.w
            // BigInteger.toByteArray is big-endian two's complement, so a coordinate can come back
            // as 33 bytes with a leading sign byte, or shorter than 32 bytes. For example, a
            // 33-byte array drops its first byte, and a 31-byte array gets one zero byte in front.
            // Both cases end up exactly 32 bytes long.
            fun fixed(v: BigInteger): ByteArray {
                val b = v.toByteArray()
                val core = if (b.size > 32) b.copyOfRange(b.size - 32, b.size) else b
                return ByteArray(32 - core.size) + core
            }
            // The blob is an 8-byte header followed by X and then Y, 8 + 32 + 32 = 72 bytes in
            // all. The header must match the byte layout the script passes to NCryptImportKey as
            // ECCPUBLICBLOB.
            return byteArrayOf(0x45, 0x43, 0x4B, 0x31, 0x20, 0x00, 0x00, 0x00) +
                fixed(pt.affineX) + fixed(pt.affineY)
        }

        /** PowerShell-скрипт: операция и аргументы читаются со stdin, разделённые TAB. */
        val SCRIPT: String = """${'$'}ErrorActionPreference='Stop'
try { [Console]::OutputEncoding=[Text.Encoding]::UTF8 } catch { }
${'$'}p=[Console]::In.ReadToEnd().Trim().Split([char]9)
${'$'}prov=New-Object System.Security.Cryptography.CngProvider('Microsoft Platform Crypto Provider')
${'$'}name='garrotec-'+${'$'}p[1]
function Pub(${'$'}k){ [Convert]::ToBase64String(${'$'}k.Export([System.Security.Cryptography.CngKeyBlobFormat]::EccPublicBlob)) }
try {
  switch (${'$'}p[0]) {
    'probe' { [void][System.Security.Cryptography.CngKey]::Exists('garrotec-probe-none', ${'$'}prov); 'OK' }
    'open' { if (-not [System.Security.Cryptography.CngKey]::Exists(${'$'}name, ${'$'}prov)) { 'NONE' } else { 'OK ' + (Pub ([System.Security.Cryptography.CngKey]::Open(${'$'}name, ${'$'}prov))) } }
    'create' {
      if ([System.Security.Cryptography.CngKey]::Exists(${'$'}name, ${'$'}prov)) { ([System.Security.Cryptography.CngKey]::Open(${'$'}name, ${'$'}prov)).Delete() }
      ${'$'}cp=New-Object System.Security.Cryptography.CngKeyCreationParameters
      ${'$'}cp.Provider=${'$'}prov
      ${'$'}cp.ExportPolicy=[System.Security.Cryptography.CngExportPolicies]::None
      if (${'$'}p[2] -eq 'agree') { ${'$'}alg=[System.Security.Cryptography.CngAlgorithm]::ECDiffieHellmanP256 } else { ${'$'}alg=[System.Security.Cryptography.CngAlgorithm]::ECDsaP256 }
      'OK ' + (Pub ([System.Security.Cryptography.CngKey]::Create(${'$'}alg, ${'$'}name, ${'$'}cp)))
    }
    'sign' {
      ${'$'}e=New-Object System.Security.Cryptography.ECDsaCng([System.Security.Cryptography.CngKey]::Open(${'$'}name, ${'$'}prov))
      ${'$'}e.HashAlgorithm=[System.Security.Cryptography.CngAlgorithm]::Sha256
      'OK ' + [Convert]::ToBase64String(${'$'}e.SignData([Convert]::FromBase64String(${'$'}p[2])))
    }
    'derive' {
      # .NET cannot import a peer public key into the TPM provider (Invalid flags):
      # ECDH goes straight through NCrypt - SecretAgreement in TPM, KDF HASH (SHA-256, prepend = info).
      Add-Type -TypeDefinition @"
using System; using System.Runtime.InteropServices;
public static class GarrotecNC {
  [DllImport("ncrypt.dll", CharSet = CharSet.Unicode)] static extern int NCryptOpenStorageProvider(out IntPtr h, string name, int flags);
  [DllImport("ncrypt.dll", CharSet = CharSet.Unicode)] static extern int NCryptOpenKey(IntPtr prov, out IntPtr key, string name, int spec, int flags);
  [DllImport("ncrypt.dll", CharSet = CharSet.Unicode)] static extern int NCryptImportKey(IntPtr prov, IntPtr importKey, string blobType, IntPtr parameters, out IntPtr key, byte[] blob, int len, int flags);
  [DllImport("ncrypt.dll")] static extern int NCryptSecretAgreement(IntPtr priv, IntPtr pub, out IntPtr secret, int flags);
  [DllImport("ncrypt.dll", CharSet = CharSet.Unicode)] static extern int NCryptDeriveKey(IntPtr secret, string kdf, ref Desc p, byte[] outb, int outLen, out int result, int flags);
  [DllImport("ncrypt.dll")] static extern int NCryptFreeObject(IntPtr h);
  [StructLayout(LayoutKind.Sequential)] struct Buf { public int cb; public int type; public IntPtr pv; }
  [StructLayout(LayoutKind.Sequential)] struct Desc { public int ver; public int count; public IntPtr buffers; }
  static void Ok(int r, string what) { if (r != 0) throw new Exception(what + " 0x" + r.ToString("X")); }
  public static byte[] Derive(string keyName, byte[] peerBlob, byte[] prepend) {
    IntPtr prov, priv, pub, secret;
    Ok(NCryptOpenStorageProvider(out prov, "Microsoft Platform Crypto Provider", 0), "provider");
    Ok(NCryptOpenKey(prov, out priv, keyName, 0, 0), "open");
    Ok(NCryptImportKey(prov, IntPtr.Zero, "ECCPUBLICBLOB", IntPtr.Zero, out pub, peerBlob, peerBlob.Length, 0), "import");
    Ok(NCryptSecretAgreement(priv, pub, out secret, 0), "agreement");
    IntPtr alg = Marshal.StringToHGlobalUni("SHA256");
    GCHandle pre = GCHandle.Alloc(prepend, GCHandleType.Pinned);
    Buf[] bufs = new Buf[2];
    bufs[0].cb = 14; bufs[0].type = 0; bufs[0].pv = alg;
    bufs[1].cb = prepend.Length; bufs[1].type = 1; bufs[1].pv = pre.AddrOfPinnedObject();
    GCHandle hb = GCHandle.Alloc(bufs, GCHandleType.Pinned);
    Desc d = new Desc(); d.ver = 0; d.count = prepend.Length > 0 ? 2 : 1; d.buffers = hb.AddrOfPinnedObject();
    byte[] outb = new byte[32]; int got;
    int r = NCryptDeriveKey(secret, "HASH", ref d, outb, 32, out got, 0);
    hb.Free(); pre.Free(); Marshal.FreeHGlobal(alg);
    NCryptFreeObject(secret); NCryptFreeObject(pub); NCryptFreeObject(priv); NCryptFreeObject(prov);
    Ok(r, "derive");
    return outb;
  }
}
"@
      'OK ' + [Convert]::ToBase64String([GarrotecNC]::Derive(${'$'}name, [Convert]::FromBase64String(${'$'}p[2]), [Convert]::FromBase64String(${'$'}p[3])))
    }
    'delete' { if ([System.Security.Cryptography.CngKey]::Exists(${'$'}name, ${'$'}prov)) { ([System.Security.Cryptography.CngKey]::Open(${'$'}name, ${'$'}prov)).Delete() }; 'OK' }
    default { 'ERR unknown operation' }
  }
} catch { 'ERR ' + ${'$'}_.Exception.Message }"""

        /**
         * PowerShell's -EncodedCommand expects base64 of UTF-16LE text, which is why that charset
         * is used. The lazy delegate encodes the script once, on the first call(), and reuses the
         * result afterwards.
         */
        val ENCODED: String by lazy {
            val bytes = SCRIPT.toByteArray(Charsets.UTF_16LE)
            Base64.getEncoder().encodeToString(bytes)
        }
    }
}
