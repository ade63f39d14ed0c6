package com.epson.lwprint.sdk;

/** Provides a way to receive information such as that from the LWPrint class 
 *  while printing data.
 */
public interface LWPrintCallback {
    
    /** Notifies a change in the print operation phase.
     * @param lwPrint The object instance.
     * @param phase Current phase in printing operation.
     */
    public void onChangePrintOperationPhase(LWPrint lwPrint, int phase);
    
    /** Notifies that the print operation has been suspended.
     * @param lwPrint The object instance.
     * @param interruptedCopies Number of printed pages.
     * @param interruptedPrintData Data of the page in which the print operation has been suspended. <br>
     *   This value has valid data only if DataProvider is used.
     */
    public void onSuspendPrintOperation(LWPrint lwPrint, int interruptedCopies, int interruptedPrintData);
    
    /** Notifies that the print operation has been aborted.
     * @param lwPrint The object instance.
     * @param interruptedCopies Number of printed pages.
     * @param interruptedPrintData Data of the last page. <br>
     *   This value has valid data only if DataProvider is used.
     */
    public void onAbortPrintOperation(LWPrint lwPrint, int interruptedCopies, int interruptedPrintData);
    
    /** Notifies a change in the tape feed operation phase.
     * @param lwPrint The object instance.
     * @param phase Current phase in tape feed operation.
     */
    public void onChangeTapeFeedOperationPhase(LWPrint lwPrint, int phase);
    
    /** If it meets the condition for suspending the tape feed operation, this method is invoked.
     * @param lwPrint The object instance.
     * @param feededLength The length that had been fed before the tape feed operation has been aborted.
     * @param expectedLength The expected length to feed for the tape.
     */
    public void onAbortTapeFeedOperation(LWPrint lwPrint, int feededLength, int expectedLength);
}
