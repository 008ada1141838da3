// Stand-in for the upload SDK's result holder (recovered name common.ResultHolder).
package common;

public class ResultHolder {

    public Object result;

    public ResultHolder(Object result) {
        this.result = result;
    }
}
