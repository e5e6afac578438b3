/*
 * Stores the AWS keys at construction and creates the SimpleDB client through
 * SDBUtils.getSDBService only when get is first called, reusing it afterward.
 */
package biz.teldeno.webmetrics.core.providers;

import biz.teldeno.webmetrics.core.util.SDBUtils;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.xerox.amazonws.sdb.SimpleDB;

@Singleton
public class SimpleDbServiceProvider implements Provider<SimpleDB> {

    private SimpleDB db;

    private String awsAccessKey;
    private String awsSecretKey;

    @Inject
    public SimpleDbServiceProvider(@Named("aws.accessKey")String awsAccessKey, @Named("aws.secretKey")String awsSecretKey) {
        this.awsAccessKey = awsAccessKey;
        this.awsSecretKey = awsSecretKey;
    }

    public SimpleDB get() {
        // A null result from getSDBService is not cached, so a later get repeats the call.
        if (db == null) {
            db = SDBUtils.getSDBService(awsAccessKey, awsSecretKey);
        }

        return db;
    }

}
