// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.documentservice.exception;

public class UserCausedDocumentServiceException extends DocumentServiceException {

    private final String title;
    private final String fault;
    private final String meassure;

    public UserCausedDocumentServiceException(String title, String fault, String meassure) {
        super(title + ": " + fault);
        this.title = title;
        this.fault = fault;
        this.meassure = meassure;
    }

    public String getTitle() {
        return title;
    }

    public String getFault() {
        return fault;
    }

    public String getMeassure() {
        return meassure;
    }
}
