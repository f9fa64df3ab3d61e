package com.dalvinia.plugin.wpicore.editors;

/**
 * Notifies the editor that its test results have been closed.
 */
class ResultsClosedRunner implements Runnable {
    
    public ResultsClosedRunner(BaseTestResultEditor editor) {
        _editor = editor;
    }
    
    /**
     * Each run repeats the notification; the only state is the editor.
     */
    public void run() {
        _editor.testResultsClosed();
    }
    
    private BaseTestResultEditor _editor;
}
