// Stand-in for the maker's ARModel: only the members this project calls.
package org.gardavan.sengee.op.model.timeSeries;

import java.util.Date;

import org.gardavan.sengee.model.SengeeModel;

/**
 * A fitted autoregressive model: order p, intercept b, coefficients ar, and the last part of the
 * series it was fitted on with its time labels and their interval (such as "+1d").
 */
public class ARModel extends SengeeModel {
    private static final long serialVersionUID = 1L;

    protected Date[] timeLabels;
    protected String timeInterval;
    protected double[] timeSeries;
    protected int p;
    protected double b;
    protected double[] ar;

    public ARModel(String name) {
        super(name);
    }

    public String getModelType() {
        return "timeSeries";
    }

    public Date[] getTimeLabels() {
        return timeLabels;
    }

    public void setTimeLabels(Date[] timeLabels) {
        this.timeLabels = timeLabels;
    }

    public String getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(String timeInterval) {
        this.timeInterval = timeInterval;
    }

    public double[] getTimeSeries() {
        return timeSeries;
    }

    public void setTimeSeries(double[] timeSeries) {
        this.timeSeries = timeSeries;
    }

    public int getP() {
        return p;
    }

    public void setP(int p) {
        this.p = p;
    }

    public double getB() {
        return b;
    }

    public void setB(double b) {
        this.b = b;
    }

    public double[] getAr() {
        return ar;
    }

    public void setAr(double[] ar) {
        this.ar = ar;
    }

    protected String describeParameters() {
        return String.format(", p:%d, b:%s, ar:%s, timeInterval:%s, last:%s", p, b, java.util.Arrays.toString(ar),
                timeInterval, java.util.Arrays.toString(timeSeries));
    }
}
