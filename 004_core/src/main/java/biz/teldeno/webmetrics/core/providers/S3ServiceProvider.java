/*
 * Stores the injected AWS keys and builds an S3Service through S3Utils.getS3Service only on the
 * first get call, returning the same instance afterward. Nothing is contacted at construction
 * time.
 */
package biz.teldeno.webmetrics.core.providers;

import biz.teldeno.webmetrics.core.util.S3Utils;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import org.jets3t.service.S3Service;

@Singleton
public class S3ServiceProvider implements Provider<S3Service> {

    private S3Service s3;

    private String awsAccessKey;
    private String awsSecretKey;

    @Inject
    public S3ServiceProvider(@Named("aws.accessKey") String awsAccessKey,
                             @Named("aws.secretKey") String awsSecretKey) {

        this.awsAccessKey = awsAccessKey;
        this.awsSecretKey = awsSecretKey;
    }

    public S3Service get() {
        // If getS3Service returns null, nothing is cached and the next get call tries again.
        if (s3 == null) {
            s3 = S3Utils.getS3Service(awsAccessKey, awsSecretKey);
        }

        return s3;
    }

}
