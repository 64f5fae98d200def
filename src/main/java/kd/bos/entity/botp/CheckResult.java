package kd.bos.entity.botp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the error messages of a rule check, each with the path of the check point it was
 * reported under, in the order they were added. The designer passes one result through the checks
 * of several rules and shows it (as JSON) when isPass is false.
 */
public class CheckResult implements Serializable {
    private static final long serialVersionUID = -6106283215836510774L;

    private List<CheckMessage> errorMessages = new ArrayList<>();

    public void addErrorMessage(CheckPoint checkPoint, String message) {
        // A null check point gives an empty path, so the message prints without a prefix.
        errorMessages.add(new CheckMessage(checkPoint == null ? "" : checkPoint.fullPoint, message));
    }

    /**
     * True while no error message has been added.
     */
    public boolean isPass() {
        // Any one message fails the whole result; there is no warning level.
        return errorMessages.isEmpty();
    }

    /**
     * The live list of messages, oldest first.
     */
    public List<CheckMessage> getErrorMessages() {
        return errorMessages;
    }

    public void setErrorMessages(List<CheckMessage> errorMessages) {
        // A null list becomes an empty one; any other list is kept as given, not copied.
        this.errorMessages = errorMessages == null ? new ArrayList<>() : errorMessages;
    }

    /**
     * One line per message: "check point path: message".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (CheckMessage message : errorMessages) {
            // Newlines go only between messages: there is no trailing newline, and an empty result
            // gives "".
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(message);
        }
        return sb.toString();
    }

    /**
     * An error message and the full path of the check point it belongs to.
     */
    public static class CheckMessage implements Serializable {
        private static final long serialVersionUID = 2754108844190175392L;

        private String fullPoint;
        private String message;

        public CheckMessage() {
        }

        public CheckMessage(String fullPoint, String message) {
            this.fullPoint = fullPoint;
            this.message = message;
        }

        public String getFullPoint() {
            return fullPoint;
        }

        public void setFullPoint(String fullPoint) {
            this.fullPoint = fullPoint;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            // Path "A.B" and message "m" give "A.B: m"; a null or empty path gives just "m".
            return (fullPoint == null || fullPoint.isEmpty()) ? message : fullPoint + ": " + message;
        }
    }
}
