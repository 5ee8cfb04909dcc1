package uk.org.galrivio.player;

import android.content.Context;
import android.content.Intent;
import android.security.KeyChain;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The Let's Encrypt root certificate (ISRG Root X1), which older devices lack: looks for it among
 * the certificates the device trusts, and hands the copy in assets to the system's installer.
 */
public class LeRootCaInstaller {
    private final Context context;

    public LeRootCaInstaller(Context context) {
        this.context = context;
    }

    public static boolean isInstalled() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                for (X509Certificate certificate : ((X509TrustManager) manager).getAcceptedIssuers()) {
                    if (certificate.getSubjectX500Principal().getName().contains("CN=ISRG Root X1")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Opens the system's certificate installer with the certificate; the user confirms there.
     */
    public void install() throws IOException {
        byte[] certificate;
        try (InputStream in = context.getAssets().open("isrgrootx1.pem")) {
            certificate = ByteStreams.toByteArray(in);
        }
        Intent intent = KeyChain.createInstallIntent();
        intent.putExtra(KeyChain.EXTRA_CERTIFICATE, certificate);
        intent.putExtra(KeyChain.EXTRA_NAME, "ISRG Root X1");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
