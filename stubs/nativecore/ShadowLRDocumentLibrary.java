// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.forms.LRDocumentLibrary.
package nativecore;

import com.obvavia.longrange.forms.LRDocumentLibrary;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * A document library element: its documents (see Documents) by their logical paths, and its
 * requests to the server, each answered after the call returns, as a server's answer comes.
 */
@Implements(LRDocumentLibrary.class)
public class ShadowLRDocumentLibrary extends ShadowLRElement {
    @RealObject
    private LRDocumentLibrary real;

    @Implementation
    protected void _newDocLibModel(long peer) {
        Documents.local("/").mkdirs();
    }

    @Implementation
    protected String _getAfsLogicalPathOfDocumentLogicalPath(long peer, String path) {
        return Documents.LIBRARY + path;
    }

    @Implementation
    protected String _getAbsolutePathOfDocumentLogicalPath(long peer, String path) {
        return Documents.local(path).getAbsolutePath();
    }

    @Implementation
    protected void _getDocumentLibraryStructureFromServer(long peer, String path, boolean autoRetrieve) {
        answer("NI_onGetStructureCompleted", () -> Documents.retrieveStructure(path));
    }

    @Implementation
    protected void _getDocumentFromServer(long peer, String path) {
        answer("NI_onGetDocumentsCompleted", () -> Documents.download(path));
    }

    @Implementation
    protected void _getDocumentsFromServerUnderDirectory(long peer, String dir) {
        answer("NI_onGetDocumentsCompleted", () -> Documents.download(dir));
    }

    @Implementation
    protected void _putDocumentsUnderDirectoryToServer(long peer, String dir, boolean forceOverwrite) {
        answer("NI_onPutDocumentsCompleted", () -> Documents.upload(dir, forceOverwrite));
    }

    @Implementation
    protected void _deleteAllLocalDocuments(long peer, String path, boolean onlyFilesAlreadyOnServer) {
        Documents.deleteLocal(path, onlyFilesAlreadyOnServer);
    }

    @Implementation
    protected String _getModelRequestOnCompletedArgsErrorMessage(long completedArgs) {
        return Handles.get(completedArgs, Documents.Completed.class).error;
    }

    /** Does the request, then hands its outcome to the element's NI_ method. */
    private void answer(String method, Callable<String> request) {
        Java.later(() -> {
            String error;
            try {
                error = request.call();
            } catch (IOException e) {
                error = e.toString();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            long args = Handles.add(new Documents.Completed(error));
            Java.call(real, method, args);
            Handles.release(args);
        });
    }
}
