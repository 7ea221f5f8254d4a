/*
 * Single callback that receives data on success, or null with an ErrorMessage on failure.
 */
package dalrebex.partner.Networks;

public interface NetworkResponse<T> {

    void onResponse(T data, ErrorMessage errorMessage);
}
