// Stand-in for the Danshen backend: a refused request, answered as {"return_code":code,"return_info":info}.
package stubserver;

class Fail extends RuntimeException {
    final int code;

    Fail(int code, String info) {
        super(info);
        this.code = code;
    }

    Fail(String info) {
        this(1001, info);
    }
}
