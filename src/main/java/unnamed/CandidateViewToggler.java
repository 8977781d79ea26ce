package unnamed;

/**
 * Shows or hides the candidate bar; the input method service implements it.
 */
public interface CandidateViewToggler {
    void setCandidatesViewShown(boolean shown);
}
