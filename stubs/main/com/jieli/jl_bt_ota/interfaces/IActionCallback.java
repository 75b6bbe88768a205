package com.jieli.jl_bt_ota.interfaces;

import com.jieli.jl_bt_ota.model.base.BaseError;

/**
 * Stand-in for the vendor OTA library, which no registry serves: the answer to one command.
 */
public interface IActionCallback<T> {
    void onSuccess(T message);

    void onError(BaseError error);
}
