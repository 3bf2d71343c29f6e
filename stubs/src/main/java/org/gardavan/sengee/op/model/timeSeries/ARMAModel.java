// Stand-in for the maker's ARMAModel: only the members this project calls.
package org.gardavan.sengee.op.model.timeSeries;

/**
 * A fitted ARMA(p, q) model: the autoregressive part as in ARModel, plus the moving-average
 * coefficients ma and the residuals of the fit.
 */
public class ARMAModel extends ARModel {
    private static final long serialVersionUID = 1L;

    protected int q;
    protected double[] ma;
    protected double[] residuals;

    public ARMAModel(String name) {
        super(name);
    }

    public int getQ() {
        return q;
    }

    public void setQ(int q) {
        this.q = q;
    }

    public double[] getMa() {
        return ma;
    }

    public void setMa(double[] ma) {
        this.ma = ma;
    }

    public double[] getResiduals() {
        return residuals;
    }

    public void setResiduals(double[] residuals) {
        this.residuals = residuals;
    }

    protected String describeParameters() {
        return super.describeParameters() + String.format(", q:%d, ma:%s", q, java.util.Arrays.toString(ma));
    }
}
