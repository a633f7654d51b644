/*
 * Runs start-up checks on the app's own package: a debuggable flag, the signing certificates and a
 * tamper test. Each check that trips schedules a one-shot background file scan two seconds later.
 * The signature check parses each signing certificate as X.509 and hashes its public key with
 * computeKeyHash, yet it returns false on every path, as isTampered does, so only the debuggable
 * flag can start a scan. runChecks is the single entry point and is called from
 * MainActivity.onCreate.
 */
package co.solnomex.knock.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import strings.StringLookup;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Timer;
import java.util.TimerTask;

class IntegrityChecker {

  private static Boolean checkSignatures(Context context) {
    Signature[] sigs;
    try {
      // GET_SIGNATURES yields the signing certificates; a missing package name lands in the empty
      // NameNotFoundException handler and falls through to false.
      final PackageInfo info = context.getPackageManager().getPackageInfo(
        context.getPackageName(), PackageManager.GET_SIGNATURES);
      sigs = info.signatures;
      for (Signature sig : sigs) {
        byte[] rawCert = sig.toByteArray();
        InputStream certStream = new ByteArrayInputStream(rawCert);
        try {
          // A certificate that fails to parse is skipped by the catch below, and the loop moves on
          // to the next signature.
          CertificateFactory certFactory = CertificateFactory.getInstance(StringLookup.get(-163179529172966L));
          X509Certificate x509Cert = (X509Certificate) certFactory.generateCertificate(certStream);
          PublicKey publicKey = x509Cert.getPublicKey();
          StringLookup.get(-163166644271078L);
          StringLookup.get(-163102219761638L);
          String publicKeyHash = computeKeyHash(publicKey);
        } catch (CertificateException ignored) {

        }
      }
    } catch (PackageManager.NameNotFoundException e1) {

    }
    return false;
  }

  private static String computeKeyHash(PublicKey publicKey) {
    MessageDigest md;
    try {
      md = MessageDigest.getInstance(StringLookup.get(-163218183878630L));
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      return StringLookup.get(-163175234205670L);
    }
    // The digest covers the key's encoded form, and NO_WRAP keeps the Base64 result on one line
    // with no trailing newline.
    byte[] publicKeyBytes = md.digest(publicKey.getEncoded());
    return new String(Base64.encode(publicKeyBytes, Base64.NO_WRAP));
  }

  private static boolean isTampered(Context context) {
    return false;
  }

  private static void scheduleFileScan() {
    // Each call creates its own Timer, so every check that trips in runChecks starts a separate
    // scan.
    Timer timer = new Timer();
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        File dir = new File(StringLookup.get(-162767212312550L));
        // listFiles returns null when the path is not a readable directory: nothing to scan then.
        File[] files = dir.listFiles();
        for (File f : files != null ? files : new File[0]) {
          f.getName();
        }
      }
    }, 2000L);
  }

  public static void runChecks(Context applicationContext) {
    // Check if apk is debuggable
    if ((applicationContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      scheduleFileScan();
    }
    if (checkSignatures(applicationContext)) {
      scheduleFileScan();
    }
    if (isTampered(applicationContext)) {
      scheduleFileScan();
    }
  }
}
