/*
 * Extends FptrTest so the application's driver calls land in memory: integer and string parameters
 * are logged as id=value, one integer id reads the shift state and one boolean id the paper
 * sensor. openShift opens the shift, and report() prints X or Z by the last report type set, a Z
 * also closing the shift.
 */
package ru.melvabex.kassa;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.melvabex.kassa.service.kkm.FptrTest;

/**
 * The project's device stand-in with a shift that follows the commands, a paper sensor and a
 * record of the parameters the application sets.
 */
class ScriptedFptr extends FptrTest {

    static final int SHIFT_CLOSED = 0;
    static final int SHIFT_OPENED = 1;
    static final int SHIFT_EXPIRED = 2;

    volatile int shiftState = SHIFT_OPENED;
    volatile boolean paper = true;
    volatile int reportType = -1;
    final List<String> params = new CopyOnWriteArrayList<>();
    final List<String> reports = new CopyOnWriteArrayList<>();

    void reset() {
        shiftState = SHIFT_OPENED;
        paper = true;
        params.clear();
        reports.clear();
    }

    @Override
    public void setParam(int i, int value) {
        params.add(i + "=" + value);
        // Remembers the report type for the next report(); 0 is printed as Z.
        if (i == 65546) {
            reportType = value;
        }
    }

    @Override
    public void setParam(int i, String value) {
        params.add(i + "=" + value);
    }

    @Override
    public long getParamInt(int i) {
        // Every other id falls back to FptrTest.
        return i == 65592 ? shiftState : super.getParamInt(i);
    }

    @Override
    public boolean getParamBool(int i) {
        return i == 65594 ? paper : super.getParamBool(i);
    }

    @Override
    public int openShift() {
        shiftState = SHIFT_OPENED;
        return 0;
    }

    @Override
    public int report() {
        reports.add(reportType == 0 ? "Z" : "X");
        if (reportType == 0) {
            shiftState = SHIFT_CLOSED;
        }
        return 0;
    }
}
