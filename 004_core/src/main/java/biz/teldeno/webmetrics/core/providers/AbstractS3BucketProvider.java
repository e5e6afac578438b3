/*
 * Subclasses supply a bucket name. On the first call, get looks the bucket up through the injected
 * S3Service, creates it if the lookup returns null, and caches the result for later calls.
 * setS3Service must have run before get, which Guice handles through method injection.
 */
package biz.teldeno.webmetrics.core.providers;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import org.jets3t.service.S3Service;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.model.S3Bucket;

@Singleton
public abstract class AbstractS3BucketProvider implements Provider<S3Bucket> {

    private S3Service s3Service;
    private String bucketName;
    private S3Bucket bucket;

    protected AbstractS3BucketProvider(String bucketName) {
        this.bucketName = bucketName;
    }

    @Inject
    public void setS3Service(S3Service s3Service) {
        this.s3Service = s3Service;
    }

    public S3Bucket get() {
        if (bucket == null) {
            try {
                bucket = s3Service.getBucket(bucketName);
            } catch (S3ServiceException e) {
                throw new RuntimeException("Couldn't get S3 bucket " + bucketName, e);
            }

            // A null from getBucket is treated as a missing bucket, so creation is attempted; a
            // lookup that throws is reported as RuntimeException instead.
            if (bucket == null) {
                try {
                    bucket = s3Service.createBucket(bucketName);
                } catch (S3ServiceException e) {
                    throw new IllegalStateException("Bucket " + bucketName + " was not found and could not be created", e);
                }
            }
        }
        return bucket;
    }
}
