/*
 * Mutable record of a processor lifecycle: a start Date, an end Date and an int target type, set
 * and read without checks.
 */
package com.valbevan.fusionreactor.fac.processor;

import java.util.Date;

public class ProcessorLifecycleRecord
{

    private Date lcStartTx;
    private Date lcEndTx;
    /**
     * Stays 0 until setTargetType is called.
     */
    private int targetType;
    public Date getLcStartTx() {

        return lcStartTx;
    }

    /**
     * The Date is stored by reference, so later changes to the passed object show through the
     * getter.
     */
    public void setLcStartTx(Date lcStartTx) {

        this.lcStartTx = lcStartTx;
    }

    public Date getLcEndTx() {

        return lcEndTx;
    }

    public void setLcEndTx(Date lcEndTx) {

        this.lcEndTx = lcEndTx;
    }


    public void setTargetType(int forTarget)
    {
        targetType = forTarget;
    }
    public int getTargetType()
    {
        return targetType;
    }



}
