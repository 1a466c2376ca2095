// Stand-in for the COS SDK's COSXMLUploadTask (com.tencent.cos.xml.transfer): one upload. On a
// background thread it takes the credentials from the provider, refuses missing or expired keys,
// else copies the file to <root>/<bucket>/<cosPath>, root being the system property cos.stub.dir
// (default: cos-stub in the temporary folder). The listeners are called on the main thread.
package com.tencent.cos.xml.transfer;

import android.os.Handler;
import android.os.Looper;

import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.model.tag.InitiateMultipartUpload;
import com.tencent.cos.xml.utils.StringUtils;
import com.tencent.qcloud.core.auth.QCloudCredentialProvider;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class COSXMLUploadTask {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "COSXMLUploadTask");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final QCloudCredentialProvider credentialProvider;
    private final CosXmlRequest request;
    private final String uploadId;

    // Set and read on the main thread only.
    private InitMultipleUploadListener initMultipleUploadListener;
    private CosXmlProgressListener progressListener;
    private CosXmlResultListener resultListener;
    private TransferStateListener stateListener;

    COSXMLUploadTask(QCloudCredentialProvider credentialProvider, String bucket, String cosPath,
                     String srcPath, String uploadId) {
        this.credentialProvider = credentialProvider;
        this.request = new CosXmlRequest(bucket, cosPath, srcPath);
        this.uploadId = uploadId;
    }

    public void setInitMultipleUploadListener(InitMultipleUploadListener listener) {
        this.initMultipleUploadListener = listener;
    }

    public void setCosXmlProgressListener(CosXmlProgressListener listener) {
        this.progressListener = listener;
    }

    public void setCosXmlResultListener(CosXmlResultListener listener) {
        this.resultListener = listener;
    }

    public void setTransferStateListener(TransferStateListener listener) {
        this.stateListener = listener;
    }

    void start() {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                upload();
            }
        });
    }

    private void upload() {
        postState(TransferState.IN_PROGRESS);
        try {
            checkCredentials();
            File src = new File(request.srcPath);
            File dest = destination();
            if (uploadId == null) {
                // Every upload without an id gets the init callback here, whatever the file's
                // size. The COS SDK fires it only when it starts a multipart upload, which it does
                // just for files large enough for one.
                postInit(UUID.randomUUID().toString().replace("-", ""));
            }
            copy(src, dest);
            final CosXmlResult result = new CosXmlResult();
            // The stub gives the copy's file: URI as the access URL, whereas the COS SDK gives the
            // stored object's URL in its bucket.
            result.accessUrl = dest.toURI().toString();
            toMain(new Runnable() {
                @Override
                public void run() {
                    if (resultListener != null) {
                        resultListener.onSuccess(request, result);
                    }
                }
            });
            postState(TransferState.COMPLETED);
        } catch (CosXmlClientException e) {
            postFail(e, null);
        } catch (IOException e) {
            postFail(null, new CosXmlServiceException("could not store " + request.cosPath, e));
        }
    }

    private void checkCredentials() throws CosXmlClientException {
        QCloudLifecycleCredentials credentials;
        try {
            credentials = credentialProvider == null ? null : credentialProvider.getCredentials();
        } catch (Exception e) {
            throw new CosXmlClientException("could not get credentials: " + e, e);
        }
        if (credentials == null
                || StringUtils.isEmpty(credentials.getSecretId())
                || StringUtils.isEmpty(credentials.getSecretKey())
                || (credentials instanceof SessionQCloudCredentials
                    && StringUtils.isEmpty(((SessionQCloudCredentials) credentials).getSessionToken()))) {
            throw new CosXmlClientException("temporary keys missing");
        }
        if (credentials.isExpired()) {
            throw new CosXmlClientException("temporary keys expired at " + credentials.getExpiredTime());
        }
    }

    /** <root>/<bucket>/<cosPath>. */
    private File destination() {
        String root = System.getProperty("cos.stub.dir",
                new File(System.getProperty("java.io.tmpdir"), "cos-stub").getPath());
        return new File(new File(root, request.bucket), request.cosPath);
    }

    private void copy(File src, File dest) throws IOException {
        File dir = dest.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("could not make " + dir);
        }
        final long max = src.length();
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[256 * 1024];
                long done = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    postProgress(done, max);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private void postInit(String id) {
        final InitiateMultipartUpload init = new InitiateMultipartUpload();
        init.bucket = request.bucket;
        init.key = request.cosPath;
        init.uploadId = id;
        toMain(new Runnable() {
            @Override
            public void run() {
                if (initMultipleUploadListener != null) {
                    initMultipleUploadListener.onSuccess(init);
                }
            }
        });
    }

    private void postProgress(final long progress, final long max) {
        toMain(new Runnable() {
            @Override
            public void run() {
                if (progressListener != null) {
                    progressListener.onProgress(progress, max);
                }
            }
        });
    }

    private void postFail(final CosXmlClientException clientException,
                          final CosXmlServiceException serviceException) {
        toMain(new Runnable() {
            @Override
            public void run() {
                if (resultListener != null) {
                    resultListener.onFail(request, clientException, serviceException);
                }
            }
        });
        postState(TransferState.FAILED);
    }

    private void postState(final TransferState state) {
        toMain(new Runnable() {
            @Override
            public void run() {
                if (stateListener != null) {
                    stateListener.onStateChanged(state);
                }
            }
        });
    }

    private static void toMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
