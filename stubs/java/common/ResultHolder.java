// Stand-in for the upload SDK's result holder.
package common;

public class ResultHolder {

    public Object result;

    public ResultHolder(Object result) {
        this.result = result;
    }
}
