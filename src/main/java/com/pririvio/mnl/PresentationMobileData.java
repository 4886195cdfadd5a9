/*
 * Wraps one native object, held as a raw address, so Java code can call it through the static JNI
 * entry points in PresentationWrapperJNI. The two public constructors allocate that object and own
 * it, and delete frees it once and then zeroes the address; finalize also calls delete. After
 * delete, the forwarding methods still run but pass an address of 0 to native code. Object results
 * are wrapped with an ownership flag of true, so each returned wrapper frees its own native copy;
 * impl is the one exception. Two methods turn native integers into enum constants by matching each
 * constant's ordinal field.
 */
package com.pririvio.mnl;

import app.data.EditMode;
import app.data.LicenseStatus;
import app.data.TimedValue;

public class PresentationMobileData {
  /**
   * Address of the wrapped native object, stored as a long; 0 means this wrapper refers to
   * nothing, either from the start or after delete. Being transient, it is skipped by Java
   * serialization, so a deserialized copy holds 0.
   */
  private transient long swigCPtr;
  /**
   * True when this wrapper must free the native object in delete. It is public, so code outside
   * the class can change who frees the object.
   */
  public transient boolean swigCMemOwn;

  /**
   * Wraps an existing address without allocating anything. With cMemoryOwn true, delete will free
   * the object, so giving one address to two owning wrappers would free it twice.
   */
  public PresentationMobileData(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Returns 0 for a null wrapper, which lets callers pass null where native code expects an
   * address; reading the address does not move ownership.
   */
  public static long getCPtr(PresentationMobileData obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Lets garbage collection release the native object by running delete; for a wrapper that is not
   * owning or already deleted, this frees nothing.
   */
  @Override
  public void finalize() {
    delete();
  }

/**
 * Synchronized so that an explicit delete and a finalizer run cannot both see a nonzero address
 * and free the object twice.
 */
synchronized public void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // The flag is cleared before the native free, so even if that call throws, a later delete
        // will not try to free the object again.
        swigCMemOwn = false;
        PresentationWrapperJNI.delete_PresentationMobileData(swigCPtr);
      }
      // The address is zeroed even when this wrapper never owned the object, so a non-owning
      // wrapper also stops referring to it after delete.
      swigCPtr = 0;
    }
  }

  /**
   * Allocates a native object from the four strings through the _SWIG_0 entry point and takes
   * ownership of it, so delete or finalize will free it.
   */
  public PresentationMobileData(String external_storage_path, String cache_path, String user_agent, String url_base) {
    this(PresentationWrapperJNI.new_PresentationMobileData__SWIG_0(external_storage_path, cache_path, user_agent, url_base), true);
  }

  public String activate_license(String activation_response) {
    // Each forwarding call passes both the raw address and this. Passing this keeps the wrapper
    // reachable during the native call, so finalize cannot free the object while the call is still
    // running.
    return PresentationWrapperJNI.PresentationMobileData_activate_license(swigCPtr, this, activation_response);
  }

  /**
   * The returned RequestData owns its native result and frees it in its own delete, independently
   * of this object.
   */
  public RequestData activation_request_data(String activation_code) {
    return new RequestData(PresentationWrapperJNI.PresentationMobileData_activation_request_data(swigCPtr, this, activation_code), true);
  }

  /**
   * Allocates through the no-argument _SWIG_1 entry point and, like the four-string constructor,
   * owns the result.
   */
  public PresentationMobileData() {
    this(PresentationWrapperJNI.new_PresentationMobileData__SWIG_1(), true);
  }

  public void add_experiment(SearchResultData search_result_data, String completed_download_url) {
    // A null search_result_data is sent as address 0L. The Java object is passed as well, which
    // keeps it reachable until the native call returns.
    PresentationWrapperJNI.PresentationMobileData_add_experiment(swigCPtr, this, search_result_data == null ? 0L : search_result_data.swigCPtr, search_result_data, completed_download_url);
  }

  public void close() {
    PresentationWrapperJNI.PresentationMobileData_close(swigCPtr, this);
  }

  public void confirm_exported() {
    PresentationWrapperJNI.PresentationMobileData_confirm_exported(swigCPtr, this);
  }

  public boolean contains_exported_but_unuploaded() {
    return PresentationWrapperJNI.PresentationMobileData_contains_exported_but_unuploaded(swigCPtr, this);
  }

  public boolean contains_unuploaded() {
    return PresentationWrapperJNI.PresentationMobileData_contains_unuploaded(swigCPtr, this);
  }

  public long data_group_id(String experiment_reference_id) {
    return PresentationWrapperJNI.PresentationMobileData_data_group_id(swigCPtr, this, experiment_reference_id);
  }

  public String deactivate_license(String deactivation_response) {
    return PresentationWrapperJNI.PresentationMobileData_deactivate_license(swigCPtr, this, deactivation_response);
  }

  public RequestData deactivation_request_data() {
    // As in activation_request_data, the caller receives an owning RequestData and is responsible
    // for its lifetime.
    return new RequestData(PresentationWrapperJNI.PresentationMobileData_deactivation_request_data(swigCPtr, this), true);
  }

  public void delete_all() {
    PresentationWrapperJNI.PresentationMobileData_delete_all(swigCPtr, this);
  }

  public void delete_exported() {
    PresentationWrapperJNI.PresentationMobileData_delete_exported(swigCPtr, this);
  }

  public void delete_uploaded() {
    PresentationWrapperJNI.PresentationMobileData_delete_uploaded(swigCPtr, this);
  }

  public boolean done() {
    return PresentationWrapperJNI.PresentationMobileData_done(swigCPtr, this);
  }

  public boolean download() {
    return PresentationWrapperJNI.PresentationMobileData_download(swigCPtr, this);
  }

  public String experiment_author() {
    return PresentationWrapperJNI.PresentationMobileData_experiment_author(swigCPtr, this);
  }

  public int experiment_configuration_count() {
    return PresentationWrapperJNI.PresentationMobileData_experiment_configuration_count(swigCPtr, this);
  }

  public String experiment_configuration_name(int configuration_index) {
    return PresentationWrapperJNI.PresentationMobileData_experiment_configuration_name(swigCPtr, this, configuration_index);
  }

  public String experiment_documents_local_filename() {
    return PresentationWrapperJNI.PresentationMobileData_experiment_documents_local_filename(swigCPtr, this);
  }

  public String experiment_id() {
    return PresentationWrapperJNI.PresentationMobileData_experiment_id(swigCPtr, this);
  }

  /**
   * No range check happens on the Java side in this or the other experiment_list_ accessors; the
   * index goes straight to native code.
   */
  public String experiment_list_activation_id(int experiment_index) {
    return PresentationWrapperJNI.PresentationMobileData_experiment_list_activation_id(swigCPtr, this, experiment_index);
  }

  public String experiment_list_author(int experiment_index) {
    return PresentationWrapperJNI.PresentationMobileData_experiment_list_author(swigCPtr, this, experiment_index);
  }

  public int experiment_list_count() {
    return PresentationWrapperJNI.PresentationMobileData_experiment_list_count(swigCPtr, this);
  }

  public long experiment_list_data_group_id(int experiment_index) {
    return PresentationWrapperJNI.PresentationMobileData_experiment_list_data_group_id(swigCPtr, this, experiment_index);
  }

  public int experiment_list_end_time(int experiment_index) {
    return PresentationWrapperJNI.PresentationMobileData_experiment_list_end_time(swigCPtr, this, experiment_index);
  }

  public String experiment_list_filename(int experiment_index) {
    return PresentationWrapperJNI.PresentationMobileData_experiment_list_filename(swigCPtr, this, experiment_index);
  }

  public long experiment_list_group_id(int experiment_index) {
    return PresentationWrapperJNI.PresentationMobileData_experiment_list_group_id(swigCPtr, this, experiment_index);
  }

  public boolean experiment_list_has_data_group_id(int experiment_index) {
    return PresentationWrapperJNI.PresentationMobileData_experiment_list_has_data_group_id(swigCPtr, this, experiment_index);
  }

  public int experiment_list_last_configuration_selection(int experiment_index) {
    return PresentationWrapperJNI.PresentationMobileData_experiment_list_last_configuration_selection(swigCPtr, this, experiment_index);
  }

  public boolean experiment_list_license_check_due(int experiment_index) {
    return PresentationWrapperJNI.PresentationMobileData_experiment_list_license_check_due(swigCPtr, this, experiment_index);
  }

  /**
   * Native code returns a plain int, which is mapped to the LicenseStatus constant whose ordinal
   * field equals it. For example, if 2 comes back and VALUES[2].ordinal is 2, that constant is
   * returned at once.
   */
  public LicenseStatus experiment_list_license_status(int experiment_index) {
    int swigValue = PresentationWrapperJNI.PresentationMobileData_experiment_list_license_status(swigCPtr, this, experiment_index);
    // The bounds test runs before indexing, so a value such as -1 or one past the array end skips
    // the shortcut instead of throwing ArrayIndexOutOfBoundsException.
    LicenseStatus[] swigValues = LicenseStatus.VALUES;
    // fast path: the value usually equals its index
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].ordinal == swigValue)
      return swigValues[swigValue];
    // The fallback scans every constant, which covers enums whose ordinal fields do not line up
    // with array positions. For example, if 5 is returned and the array holds 3 constants, the
    // scan still finds the constant with ordinal 5.
    for (int i = 0; i < LicenseStatus.VALUES.length; i++)
      if (LicenseStatus.VALUES[i].ordinal == swigValue)
        return LicenseStatus.VALUES[i];
    // Reached only when no constant carries the returned value, such as -1 here, so an unknown
    // native value fails loudly instead of becoming null.
    throw new IllegalArgumentException("No enum " + String.valueOf(LicenseStatus.class) + " with value " + swigValue);
  }

  public void experiment_list_license_status_process(int experiment_index, String activation_key, String status_response) {
    PresentationWrapperJNI.PresentationMobileData_experiment_list_license_status_process(swigCPtr, this, experiment_index, activation_key, status_response);
  }

  public RequestData experiment_list_license_status_request(int experiment_index) {
    return new RequestData(PresentationWrapperJNI.PresentationMobileData_experiment_list_license_status_request(swigCPtr, this, experiment_index), true);
  }

  public boolean experiment_list_licensed(int experiment_index) {
    return PresentationWrapperJNI.PresentationMobileData_experiment_list_licensed(swigCPtr, this, experiment_index);
  }

  public String experiment_list_local_filename(int experiment_index) {
    return PresentationWrapperJNI.PresentationMobileData_experiment_list_local_filename(swigCPtr, this, experiment_index);
  }

  public String experiment_list_name(int experiment_index) {
    return PresentationWrapperJNI.PresentationMobileData_experiment_list_name(swigCPtr, this, experiment_index);
  }

  public String experiment_list_package_folder(int experiment_index) {
    return PresentationWrapperJNI.PresentationMobileData_experiment_list_package_folder(swigCPtr, this, experiment_index);
  }

  public String experiment_list_package_id(int experiment_index) {
    return PresentationWrapperJNI.PresentationMobileData_experiment_list_package_id(swigCPtr, this, experiment_index);
  }

  public boolean experiment_list_removable(int experiment_index) {
    return PresentationWrapperJNI.PresentationMobileData_experiment_list_removable(swigCPtr, this, experiment_index);
  }

  public void experiment_list_set_last_configuration_selection(int experiment_index, int selection) {
    PresentationWrapperJNI.PresentationMobileData_experiment_list_set_last_configuration_selection(swigCPtr, this, experiment_index, selection);
  }

  public int experiment_list_start_time(int experiment_index) {
    return PresentationWrapperJNI.PresentationMobileData_experiment_list_start_time(swigCPtr, this, experiment_index);
  }

  public String experiment_list_subject_id(int experiment_index) {
    return PresentationWrapperJNI.PresentationMobileData_experiment_list_subject_id(swigCPtr, this, experiment_index);
  }

  /**
   * Maps the native int to an EditMode constant by its ordinal field, the same way
   * experiment_list_license_status does: first the direct index when it is in bounds and matches,
   * then a full scan, and finally IllegalArgumentException if nothing matches.
   */
  public EditMode experiment_list_subject_id_type(int experiment_index) {
    int swigValue = PresentationWrapperJNI.PresentationMobileData_experiment_list_subject_id_type(swigCPtr, this, experiment_index);
    EditMode[] swigValues = EditMode.VALUES;
    // fast path: the value usually equals its index
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].ordinal == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < EditMode.VALUES.length; i++)
      if (EditMode.VALUES[i].ordinal == swigValue)
        return EditMode.VALUES[i];
    throw new IllegalArgumentException("No enum " + String.valueOf(EditMode.class) + " with value " + swigValue);
  }

  public boolean experiment_list_test_mode(int experiment_index) {
    return PresentationWrapperJNI.PresentationMobileData_experiment_list_test_mode(swigCPtr, this, experiment_index);
  }

  public void experiment_load(int experiment_index) {
    PresentationWrapperJNI.PresentationMobileData_experiment_load(swigCPtr, this, experiment_index);
  }

  public String experiment_name() {
    return PresentationWrapperJNI.PresentationMobileData_experiment_name(swigCPtr, this);
  }

  public int experiment_scenario_count() {
    return PresentationWrapperJNI.PresentationMobileData_experiment_scenario_count(swigCPtr, this);
  }

  public String experiment_scenario_filename(int scenario_index) {
    return PresentationWrapperJNI.PresentationMobileData_experiment_scenario_filename(swigCPtr, this, scenario_index);
  }

  public String experiment_scenario_name(int scenario_index) {
    return PresentationWrapperJNI.PresentationMobileData_experiment_scenario_name(swigCPtr, this, scenario_index);
  }

  public void experiment_unload() {
    PresentationWrapperJNI.PresentationMobileData_experiment_unload(swigCPtr, this);
  }

  public String experiment_version() {
    return PresentationWrapperJNI.PresentationMobileData_experiment_version(swigCPtr, this);
  }

  public String extract_search_string(String scanned_input) {
    return PresentationWrapperJNI.PresentationMobileData_extract_search_string(swigCPtr, this, scanned_input);
  }

  public String extract_subject_id(String scanned_input) {
    return PresentationWrapperJNI.PresentationMobileData_extract_subject_id(swigCPtr, this, scanned_input);
  }

  public RunInfoVector get_runs() {
    // The RunInfoVector owns the native vector it wraps, so each call yields a separate wrapper
    // that the caller must let be freed.
    return new RunInfoVector(PresentationWrapperJNI.PresentationMobileData_get_runs(swigCPtr, this), true);
  }

  public boolean has_data_group_id(String experiment_reference_id) {
    return PresentationWrapperJNI.PresentationMobileData_has_data_group_id(swigCPtr, this, experiment_reference_id);
  }

  public boolean has_unsaved_data(long data_group_id) {
    return PresentationWrapperJNI.PresentationMobileData_has_unsaved_data(swigCPtr, this, data_group_id);
  }

  public TimedValue impl() {
    // Unlike the other object results, TimedValue is built from the returned value through a
    // one-argument constructor, with no ownership flag passed here.
    return new TimedValue(PresentationWrapperJNI.PresentationMobileData_impl(swigCPtr, this));
  }

  public void initialize_run_state(String scenario_filename_after_loading_completed) {
    PresentationWrapperJNI.PresentationMobileData_initialize_run_state(swigCPtr, this, scenario_filename_after_loading_completed);
  }

  public boolean is_installed(SearchResultData search_result_data) {
    // A null search_result_data becomes 0L, and the object itself rides along to stay reachable
    // during the call.
    return PresentationWrapperJNI.PresentationMobileData_is_installed(swigCPtr, this, search_result_data == null ? 0L : search_result_data.swigCPtr, search_result_data);
  }

  public boolean license_active() {
    return PresentationWrapperJNI.PresentationMobileData_license_active(swigCPtr, this);
  }

  public boolean license_check() {
    return PresentationWrapperJNI.PresentationMobileData_license_check(swigCPtr, this);
  }

  public void license_check_complete() {
    PresentationWrapperJNI.PresentationMobileData_license_check_complete(swigCPtr, this);
  }

  public IntVector license_check_experiments() {
    // Returns an owning IntVector, so the vector stays valid after this wrapper is deleted, as
    // long as its own wrapper lives.
    return new IntVector(PresentationWrapperJNI.PresentationMobileData_license_check_experiments(swigCPtr, this), true);
  }

  public String license_expiration() {
    return PresentationWrapperJNI.PresentationMobileData_license_expiration(swigCPtr, this);
  }

  public String logfile_folder() {
    return PresentationWrapperJNI.PresentationMobileData_logfile_folder(swigCPtr, this);
  }

  public boolean ready() {
    return PresentationWrapperJNI.PresentationMobileData_ready(swigCPtr, this);
  }

  public void refresh_experiment_list() {
    PresentationWrapperJNI.PresentationMobileData_refresh_experiment_list(swigCPtr, this);
  }

  public void remove_experiment(long data_group_id) {
    PresentationWrapperJNI.PresentationMobileData_remove_experiment(swigCPtr, this, data_group_id);
  }

  public MobileApiResult result() {
    // MobileApiResult, RunParams and SearchParams each come back as new owning wrappers, one
    // native copy per call.
    return new MobileApiResult(PresentationWrapperJNI.PresentationMobileData_result(swigCPtr, this), true);
  }

  public RunParams run_params() {
    return new RunParams(PresentationWrapperJNI.PresentationMobileData_run_params(swigCPtr, this), true);
  }

  public SearchParams search_params() {
    return new SearchParams(PresentationWrapperJNI.PresentationMobileData_search_params(swigCPtr, this), true);
  }

  public void set_download_result(int status_code, String body) {
    PresentationWrapperJNI.PresentationMobileData_set_download_result(swigCPtr, this, status_code, body);
  }

  public void set_scenario_result(boolean data_available, String experiment_name, String scenario_name, StringVector scenario_filenames) {
    // A null scenario_filenames is passed as address 0L together with the Java vector, which stays
    // reachable for the duration of the native call.
    PresentationWrapperJNI.PresentationMobileData_set_scenario_result(swigCPtr, this, data_available, experiment_name, scenario_name, scenario_filenames == null ? 0L : scenario_filenames.swigCPtr, scenario_filenames);
  }

  public void set_subject_id(long data_group_id, String subject_id) {
    PresentationWrapperJNI.PresentationMobileData_set_subject_id(swigCPtr, this, data_group_id, subject_id);
  }

  public void set_to_uploaded(String experiment_filename) {
    PresentationWrapperJNI.PresentationMobileData_set_to_uploaded(swigCPtr, this, experiment_filename);
  }

  public String touch_quit_description() {
    return PresentationWrapperJNI.PresentationMobileData_touch_quit_description(swigCPtr, this);
  }

  public StringVector unuploaded_complete_paths() {
    // Both path lists come back as owning StringVector wrappers, so each call allocates a vector
    // that is released with its wrapper.
    return new StringVector(PresentationWrapperJNI.PresentationMobileData_unuploaded_complete_paths(swigCPtr, this), true);
  }

  public StringVector unuploaded_local_paths() {
    return new StringVector(PresentationWrapperJNI.PresentationMobileData_unuploaded_local_paths(swigCPtr, this), true);
  }

  public RequestData upload_presentation_data_request(long data_group_id, String bundle_id, String package_name, String package_id, String local_filename, String complete_path, String output_path) {
    // All seven arguments go to native code unchanged, and the resulting request is wrapped as an
    // owning RequestData.
    return new RequestData(PresentationWrapperJNI.PresentationMobileData_upload_presentation_data_request(swigCPtr, this, data_group_id, bundle_id, package_name, package_id, local_filename, complete_path, output_path), true);
  }

  public void zip_all_files(String log_string) {
    // Passes log_string through to native code; nothing is returned, so the outcome of zipping is
    // not reported back to the caller.
    PresentationWrapperJNI.PresentationMobileData_zip_all_files(swigCPtr, this, log_string);
  }

  public void zip_unexported_files(String log_string) {
    PresentationWrapperJNI.PresentationMobileData_zip_unexported_files(swigCPtr, this, log_string);
  }

}
