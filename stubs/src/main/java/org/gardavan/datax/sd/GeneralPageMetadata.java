// Stand-in for the maker's GeneralPageMetadata: only the members this project calls.
package org.gardavan.datax.sd;

/**
 * Plain page metadata bean.
 */
public class GeneralPageMetadata implements PageMetadata {
    private static final long serialVersionUID = 1L;

    protected int pageNo;
    protected int pageSize;

    public GeneralPageMetadata(int pageNo, int pageSize) {
        this.pageNo = pageNo;
        this.pageSize = pageSize;
    }

    @Override
    public int getPageNo() {
        return pageNo;
    }

    @Override
    public int getPageSize() {
        return pageSize;
    }
}
