// Stand-in for the platform's credential service on the host (Robolectric): sign-in is not rebuilt.
// It holds no credential, so every sign-in request ends in "no credential". The start command and
// the tests install it as a shadow of android.credentials.CredentialManager.
package credentials

import android.content.Context
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(CredentialManager::class)
class NoCredentialService {
    @Implementation
    fun getCredential(context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor, callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>) {
        executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credential is there")) }
    }
}
