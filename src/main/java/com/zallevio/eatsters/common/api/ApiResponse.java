/*
 * Generic reply envelope made of a status code, a message and a typed payload.
 */
package com.zallevio.eatsters.common.api;

public class ApiResponse<T> {
    public int status;
    public String msg;
    public T data;
}
