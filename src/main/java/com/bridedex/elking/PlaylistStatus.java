/*
 * Plain enum with no fields or methods; its constants group into load outcomes (FRESH, STALE,
 * NOT_FOUND, errors, cancels), expanding ones and saving ones.
 */
package com.bridedex.elking;

/**
 * The stages of a playlist request, stored by the playlist manager under its STATUS preference.
 */
public enum PlaylistStatus {
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
