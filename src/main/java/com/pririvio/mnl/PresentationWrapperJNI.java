/*
 * Declares the native entry points behind the Java wrapper classes of this package, as one flat
 * set of static methods that the JVM binds by name to functions in a native library. It covers the
 * presentation data object, the value records it hands out and three vector types. Constructors
 * return a new native address as a long, delete_ functions free one, and every other call takes
 * that address first and its Java wrapper second. Wrapper classes such as RunInfo keep the address
 * and route each getter through here, so none of these methods may run before the library is
 * loaded, or the call throws UnsatisfiedLinkError.
 */
package com.pririvio.mnl;

/**
 * Being static and final, the methods need no instance of this class. The native library must
 * export one function for each declaration with exactly this name and parameter list; renaming a
 * method or changing a parameter type here breaks the binding, which shows up only at the first
 * call, not at compile time.
 */
public class PresentationWrapperJNI {

	/**
	 * The two creators differ only in arguments, four strings here and none on the next line; both
	 * return the address of a new native object, which the Java side must keep and later pass once
	 * to delete_PresentationMobileData, since freeing it twice or never is not caught here.
	 */
	public final static native long new_PresentationMobileData__SWIG_0(String jarg1, String jarg2, String jarg3, String jarg4);
	public final static native long new_PresentationMobileData__SWIG_1();
	/**
	 * delete_ calls take the bare address with no wrapper, which suits their use from finalizers
	 * as in RequestData and RunInfo; those finalizers clear memoryOwned first so a second finalize
	 * cannot free the same address again.
	 */
	public final static native void delete_PresentationMobileData(long jarg1);
	/**
	 * Every call from here on passes the address and then the wrapper object that holds it. As a
	 * native-method argument the wrapper stays reachable until the call returns, so the garbage
	 * collector cannot finalize it and free the address while native code is still using it.
	 */
	public final static native void PresentationMobileData_refresh_experiment_list(long jarg1, PresentationMobileData jarg1_);
	/**
	 * Reports how many entries the experiment list holds; the experiment_list_ accessors that
	 * follow each take an int position after the handle pair to pick one entry, and nothing on the
	 * Java side checks that position against this count.
	 */
	public final static native int PresentationMobileData_experiment_list_count(long jarg1, PresentationMobileData jarg1_);
	public final static native String PresentationMobileData_experiment_list_name(long jarg1, PresentationMobileData jarg1_, int jarg2);
	public final static native String PresentationMobileData_experiment_list_author(long jarg1, PresentationMobileData jarg1_, int jarg2);
	public final static native String PresentationMobileData_experiment_list_local_filename(long jarg1, PresentationMobileData jarg1_, int jarg2);
	public final static native String PresentationMobileData_experiment_list_filename(long jarg1, PresentationMobileData jarg1_, int jarg2);
	/**
	 * group_id comes back as a long, not an int. Several calls in this class return long, and the
	 * signature alone does not say whether a result is a plain number or a native address; only an
	 * address may be wrapped in one of the Java classes.
	 */
	public final static native long PresentationMobileData_experiment_list_group_id(long jarg1, PresentationMobileData jarg1_, int jarg2);
	public final static native boolean PresentationMobileData_experiment_list_test_mode(long jarg1, PresentationMobileData jarg1_, int jarg2);
	public final static native boolean PresentationMobileData_experiment_list_licensed(long jarg1, PresentationMobileData jarg1_, int jarg2);
	public final static native boolean PresentationMobileData_experiment_list_removable(long jarg1, PresentationMobileData jarg1_, int jarg2);
	public final static native int PresentationMobileData_experiment_list_license_status(long jarg1, PresentationMobileData jarg1_, int jarg2);
	public final static native String PresentationMobileData_experiment_list_package_id(long jarg1, PresentationMobileData jarg1_, int jarg2);
	public final static native String PresentationMobileData_experiment_list_package_folder(long jarg1, PresentationMobileData jarg1_, int jarg2);
	public final static native String PresentationMobileData_experiment_list_activation_id(long jarg1, PresentationMobileData jarg1_, int jarg2);
	public final static native long PresentationMobileData_experiment_list_data_group_id(long jarg1, PresentationMobileData jarg1_, int jarg2);
	/**
	 * has_data_group_id is a separate boolean query from data_group_id above, so presence and
	 * value are read in two native calls for the same position.
	 */
	public final static native boolean PresentationMobileData_experiment_list_has_data_group_id(long jarg1, PresentationMobileData jarg1_, int jarg2);
	public final static native int PresentationMobileData_experiment_list_last_configuration_selection(long jarg1, PresentationMobileData jarg1_, int jarg2);
	/**
	 * The only experiment_list_ call named as a setter: after the handle pair it takes the entry
	 * position and then the new value, both int, so swapping them still compiles but writes to the
	 * wrong entry.
	 */
	public final static native void PresentationMobileData_experiment_list_set_last_configuration_selection(long jarg1, PresentationMobileData jarg1_, int jarg2, int jarg3);
	public final static native boolean PresentationMobileData_experiment_list_license_check_due(long jarg1, PresentationMobileData jarg1_, int jarg2);
	public final static native long PresentationMobileData_experiment_list_license_status_request(long jarg1, PresentationMobileData jarg1_, int jarg2);
	/**
	 * Takes the same entry position as license_status_request above plus two strings and returns
	 * nothing, so this interface reports no outcome of processing; any effect must be read back
	 * through the other per-entry getters such as license_status.
	 */
	public final static native void PresentationMobileData_experiment_list_license_status_process(long jarg1, PresentationMobileData jarg1_, int jarg2, String jarg3, String jarg4);
	public final static native int PresentationMobileData_experiment_list_start_time(long jarg1, PresentationMobileData jarg1_, int jarg2);
	public final static native int PresentationMobileData_experiment_list_end_time(long jarg1, PresentationMobileData jarg1_, int jarg2);
	public final static native String PresentationMobileData_experiment_list_subject_id(long jarg1, PresentationMobileData jarg1_, int jarg2);
	public final static native int PresentationMobileData_experiment_list_subject_id_type(long jarg1, PresentationMobileData jarg1_, int jarg2);
	public final static native boolean PresentationMobileData_download(long jarg1, PresentationMobileData jarg1_);
	public final static native long PresentationMobileData_license_check_experiments(long jarg1, PresentationMobileData jarg1_);
	public final static native void PresentationMobileData_license_check_complete(long jarg1, PresentationMobileData jarg1_);
	public final static native boolean PresentationMobileData_license_check(long jarg1, PresentationMobileData jarg1_);
	public final static native boolean PresentationMobileData_license_active(long jarg1, PresentationMobileData jarg1_);
	public final static native String PresentationMobileData_license_expiration(long jarg1, PresentationMobileData jarg1_);
	public final static native int PresentationMobileData_experiment_configuration_count(long jarg1, PresentationMobileData jarg1_);
	public final static native String PresentationMobileData_experiment_configuration_name(long jarg1, PresentationMobileData jarg1_, int jarg2);
	public final static native int PresentationMobileData_experiment_scenario_count(long jarg1, PresentationMobileData jarg1_);
	public final static native String PresentationMobileData_experiment_scenario_name(long jarg1, PresentationMobileData jarg1_, int jarg2);
	public final static native String PresentationMobileData_experiment_scenario_filename(long jarg1, PresentationMobileData jarg1_, int jarg2);
	/**
	 * experiment_load takes an int and experiment_unload takes nothing; the name, version, author
	 * and id getters below take no position, so each reads a single value held by the native
	 * object rather than one list entry.
	 */
	public final static native void PresentationMobileData_experiment_load(long jarg1, PresentationMobileData jarg1_, int jarg2);
	public final static native void PresentationMobileData_experiment_unload(long jarg1, PresentationMobileData jarg1_);
	public final static native String PresentationMobileData_experiment_name(long jarg1, PresentationMobileData jarg1_);
	public final static native String PresentationMobileData_experiment_version(long jarg1, PresentationMobileData jarg1_);
	public final static native String PresentationMobileData_experiment_author(long jarg1, PresentationMobileData jarg1_);
	public final static native String PresentationMobileData_experiment_id(long jarg1, PresentationMobileData jarg1_);
	public final static native long PresentationMobileData_data_group_id(long jarg1, PresentationMobileData jarg1_, String jarg2);
	/**
	 * search_params, run_params, result and get_runs each return a long instead of a Java object.
	 * A caller that treats it as an address must wrap it in one of the classes below and set
	 * memoryOwned so that at most one wrapper ever calls the delete_ function for it.
	 */
	public final static native long PresentationMobileData_search_params(long jarg1, PresentationMobileData jarg1_);
	public final static native long PresentationMobileData_run_params(long jarg1, PresentationMobileData jarg1_);
	public final static native long PresentationMobileData_result(long jarg1, PresentationMobileData jarg1_);
	public final static native String PresentationMobileData_experiment_documents_local_filename(long jarg1, PresentationMobileData jarg1_);
	public final static native long PresentationMobileData_get_runs(long jarg1, PresentationMobileData jarg1_);
	/**
	 * The trailing long here has no wrapper argument after it, unlike object parameters such as
	 * the StringVector in set_scenario_result, so no Java object is kept reachable on its behalf
	 * during the call.
	 */
	public final static native boolean PresentationMobileData_has_unsaved_data(long jarg1, PresentationMobileData jarg1_, long jarg2);
	public final static native long PresentationMobileData_activation_request_data(long jarg1, PresentationMobileData jarg1_, String jarg2);
	public final static native long PresentationMobileData_deactivation_request_data(long jarg1, PresentationMobileData jarg1_);
	public final static native boolean PresentationMobileData_ready(long jarg1, PresentationMobileData jarg1_);
	public final static native boolean PresentationMobileData_done(long jarg1, PresentationMobileData jarg1_);
	public final static native void PresentationMobileData_initialize_run_state(long jarg1, PresentationMobileData jarg1_, String jarg2);
	public final static native void PresentationMobileData_set_download_result(long jarg1, PresentationMobileData jarg1_, int jarg2, String jarg3);
	/**
	 * The last two arguments carry one StringVector as its address and its wrapper; the address
	 * must be the one that wrapper holds, and having the wrapper as an argument stops its
	 * finalizer from freeing the vector mid-call.
	 */
	public final static native void PresentationMobileData_set_scenario_result(long jarg1, PresentationMobileData jarg1_, boolean jarg2, String jarg3, String jarg4, long jarg5, StringVector jarg5_);
	public final static native String PresentationMobileData_extract_subject_id(long jarg1, PresentationMobileData jarg1_, String jarg2);
	public final static native String PresentationMobileData_extract_search_string(long jarg1, PresentationMobileData jarg1_, String jarg2);
	public final static native String PresentationMobileData_touch_quit_description(long jarg1, PresentationMobileData jarg1_);
	public final static native void PresentationMobileData_set_subject_id(long jarg1, PresentationMobileData jarg1_, long jarg2, String jarg3);
	public final static native void PresentationMobileData_zip_all_files(long jarg1, PresentationMobileData jarg1_, String jarg2);
	public final static native void PresentationMobileData_zip_unexported_files(long jarg1, PresentationMobileData jarg1_, String jarg2);
	/**
	 * add_experiment and is_installed take a SearchResultData the same way, address plus wrapper,
	 * so the record must still be live, with a non-zero address, when passed; remove_experiment
	 * below instead takes a bare long.
	 */
	public final static native void PresentationMobileData_add_experiment(long jarg1, PresentationMobileData jarg1_, long jarg2, SearchResultData jarg2_, String jarg3);
	public final static native boolean PresentationMobileData_is_installed(long jarg1, PresentationMobileData jarg1_, long jarg2, SearchResultData jarg2_);
	public final static native void PresentationMobileData_remove_experiment(long jarg1, PresentationMobileData jarg1_, long jarg2);
	public final static native void PresentationMobileData_close(long jarg1, PresentationMobileData jarg1_);
	/**
	 * After the handle pair this takes one long and six strings and returns a long; the strings
	 * are matched purely by position, so reordering them at a call site compiles and silently
	 * sends each value into the wrong slot.
	 */
	public final static native long PresentationMobileData_upload_presentation_data_request(long jarg1, PresentationMobileData jarg1_, long jarg2, String jarg3, String jarg4, String jarg5, String jarg6, String jarg7, String jarg8);
	public final static native void PresentationMobileData_set_to_uploaded(long jarg1, PresentationMobileData jarg1_, String jarg2);
	public final static native boolean PresentationMobileData_contains_unuploaded(long jarg1, PresentationMobileData jarg1_);
	public final static native boolean PresentationMobileData_contains_exported_but_unuploaded(long jarg1, PresentationMobileData jarg1_);
	public final static native long PresentationMobileData_unuploaded_local_paths(long jarg1, PresentationMobileData jarg1_);
	public final static native long PresentationMobileData_unuploaded_complete_paths(long jarg1, PresentationMobileData jarg1_);
	/**
	 * confirm_exported and the three delete_ calls after it take only the handle pair and return
	 * nothing, so their effect can be observed only by querying again, for example with
	 * contains_unuploaded, contains_exported_but_unuploaded or get_runs.
	 */
	public final static native void PresentationMobileData_confirm_exported(long jarg1, PresentationMobileData jarg1_);
	public final static native void PresentationMobileData_delete_uploaded(long jarg1, PresentationMobileData jarg1_);
	public final static native void PresentationMobileData_delete_exported(long jarg1, PresentationMobileData jarg1_);
	public final static native void PresentationMobileData_delete_all(long jarg1, PresentationMobileData jarg1_);
	public final static native String PresentationMobileData_logfile_folder(long jarg1, PresentationMobileData jarg1_);
	public final static native boolean PresentationMobileData_has_data_group_id(long jarg1, PresentationMobileData jarg1_, String jarg2);
	public final static native long PresentationMobileData_impl(long jarg1, PresentationMobileData jarg1_);
	/**
	 * activate_license and deactivate_license each take one string and return a string, so any
	 * outcome reaches Java only as the returned text.
	 */
	public final static native String PresentationMobileData_activate_license(long jarg1, PresentationMobileData jarg1_, String jarg2);
	public final static native String PresentationMobileData_deactivate_license(long jarg1, PresentationMobileData jarg1_, String jarg2);
	/**
	 * SearchResultData fields are reached through _get and _set pairs, one pair per field, each
	 * taking the record's address and wrapper; text crosses as String, ids such as groupId and
	 * dataGroupId as long, and startTime and endTime as int.
	 */
	public final static native void delete_SearchResultData(long jarg1);
	public final static native long new_SearchResultData();
	public final static native String SearchResultData_packageId_get(long jarg1, SearchResultData jarg1_);
	public final static native void SearchResultData_packageId_set(long jarg1, SearchResultData jarg1_, String jarg2);
	public final static native String SearchResultData_experimentId_get(long jarg1, SearchResultData jarg1_);
	public final static native void SearchResultData_experimentId_set(long jarg1, SearchResultData jarg1_, String jarg2);
	public final static native String SearchResultData_experimentName_get(long jarg1, SearchResultData jarg1_);
	public final static native void SearchResultData_experimentName_set(long jarg1, SearchResultData jarg1_, String jarg2);
	public final static native String SearchResultData_version_get(long jarg1, SearchResultData jarg1_);
	public final static native void SearchResultData_version_set(long jarg1, SearchResultData jarg1_, String jarg2);
	public final static native String SearchResultData_author_get(long jarg1, SearchResultData jarg1_);
	public final static native void SearchResultData_author_set(long jarg1, SearchResultData jarg1_, String jarg2);
	public final static native long SearchResultData_groupId_get(long jarg1, SearchResultData jarg1_);
	public final static native void SearchResultData_groupId_set(long jarg1, SearchResultData jarg1_, long jarg2);
	public final static native boolean SearchResultData_hasDataGroupId_get(long jarg1, SearchResultData jarg1_);
	public final static native void SearchResultData_hasDataGroupId_set(long jarg1, SearchResultData jarg1_, boolean jarg2);
	public final static native int SearchResultData_startTime_get(long jarg1, SearchResultData jarg1_);
	public final static native void SearchResultData_startTime_set(long jarg1, SearchResultData jarg1_, int jarg2);
	public final static native int SearchResultData_endTime_get(long jarg1, SearchResultData jarg1_);
	public final static native void SearchResultData_endTime_set(long jarg1, SearchResultData jarg1_, int jarg2);
	public final static native boolean SearchResultData_requiresPassword_get(long jarg1, SearchResultData jarg1_);
	public final static native void SearchResultData_requiresPassword_set(long jarg1, SearchResultData jarg1_, boolean jarg2);
	public final static native long SearchResultData_licenseWebItemExptId_get(long jarg1, SearchResultData jarg1_);
	public final static native void SearchResultData_licenseWebItemExptId_set(long jarg1, SearchResultData jarg1_, long jarg2);
	public final static native long SearchResultData_dataGroupId_get(long jarg1, SearchResultData jarg1_);
	public final static native void SearchResultData_dataGroupId_set(long jarg1, SearchResultData jarg1_, long jarg2);
	public final static native String SearchResultData_assignedSubjectId_get(long jarg1, SearchResultData jarg1_);
	public final static native void SearchResultData_assignedSubjectId_set(long jarg1, SearchResultData jarg1_, String jarg2);
	public final static native String SearchResultData_localPath_get(long jarg1, SearchResultData jarg1_);
	public final static native void SearchResultData_localPath_set(long jarg1, SearchResultData jarg1_, String jarg2);
	public final static native String SearchResultData_remotePath_get(long jarg1, SearchResultData jarg1_);
	public final static native void SearchResultData_remotePath_set(long jarg1, SearchResultData jarg1_, String jarg2);
	public final static native String SearchResultData_activationId_get(long jarg1, SearchResultData jarg1_);
	public final static native void SearchResultData_activationId_set(long jarg1, SearchResultData jarg1_, String jarg2);
	/**
	 * SearchParams declares _get calls only, so from Java its four fields can be read but not
	 * changed; any values it holds are set on the native side.
	 */
	public final static native void delete_SearchParams(long jarg1);
	public final static native long new_SearchParams();
	public final static native long SearchParams_groupId_get(long jarg1, SearchParams jarg1_);
	public final static native String SearchParams_guid_get(long jarg1, SearchParams jarg1_);
	public final static native boolean SearchParams_isPackageId_get(long jarg1, SearchParams jarg1_);
	public final static native String SearchParams_password_get(long jarg1, SearchParams jarg1_);
	/**
	 * RunInfo has a _get and _set pair per field; local_timestamp is the only long among them, and
	 * the RunInfo class wraps just the five getters.
	 */
	public final static native void delete_RunInfo(long jarg1);
	public final static native long new_RunInfo();
	public final static native String RunInfo_display_string_get(long jarg1, RunInfo jarg1_);
	public final static native void RunInfo_display_string_set(long jarg1, RunInfo jarg1_, String jarg2);
	public final static native boolean RunInfo_exported_get(long jarg1, RunInfo jarg1_);
	public final static native void RunInfo_exported_set(long jarg1, RunInfo jarg1_, boolean jarg2);
	public final static native String RunInfo_filename_get(long jarg1, RunInfo jarg1_);
	public final static native void RunInfo_filename_set(long jarg1, RunInfo jarg1_, String jarg2);
	public final static native long RunInfo_local_timestamp_get(long jarg1, RunInfo jarg1_);
	public final static native void RunInfo_local_timestamp_set(long jarg1, RunInfo jarg1_, long jarg2);
	public final static native boolean RunInfo_uploaded_get(long jarg1, RunInfo jarg1_);
	public final static native void RunInfo_uploaded_set(long jarg1, RunInfo jarg1_, boolean jarg2);
	/**
	 * RequestData carries its method as an int and the remaining fields as String, except
	 * sendRequest, a boolean; the RequestData class exposes only the contentType, textBody and url
	 * getters.
	 */
	public final static native void delete_RequestData(long jarg1);
	public final static native long new_RequestData();
	public final static native int RequestData_method_get(long jarg1, RequestData jarg1_);
	public final static native void RequestData_method_set(long jarg1, RequestData jarg1_, int jarg2);
	public final static native String RequestData_url_get(long jarg1, RequestData jarg1_);
	public final static native void RequestData_url_set(long jarg1, RequestData jarg1_, String jarg2);
	public final static native String RequestData_token_get(long jarg1, RequestData jarg1_);
	public final static native void RequestData_token_set(long jarg1, RequestData jarg1_, String jarg2);
	public final static native String RequestData_contentType_get(long jarg1, RequestData jarg1_);
	public final static native void RequestData_contentType_set(long jarg1, RequestData jarg1_, String jarg2);
	public final static native String RequestData_textBody_get(long jarg1, RequestData jarg1_);
	public final static native void RequestData_textBody_set(long jarg1, RequestData jarg1_, String jarg2);
	public final static native String RequestData_filePath_get(long jarg1, RequestData jarg1_);
	public final static native void RequestData_filePath_set(long jarg1, RequestData jarg1_, String jarg2);
	public final static native boolean RequestData_sendRequest_get(long jarg1, RequestData jarg1_);
	public final static native void RequestData_sendRequest_set(long jarg1, RequestData jarg1_, boolean jarg2);
	public final static native void delete_RunParams(long jarg1);
	public final static native long new_RunParams();
	public final static native String RunParams_subjectId_get(long jarg1, RunParams jarg1_);
	public final static native void RunParams_subjectId_set(long jarg1, RunParams jarg1_, String jarg2);
	public final static native int RunParams_configurationIndex_get(long jarg1, RunParams jarg1_);
	public final static native void RunParams_configurationIndex_set(long jarg1, RunParams jarg1_, int jarg2);
	public final static native int RunParams_scenarioIndex_get(long jarg1, RunParams jarg1_);
	public final static native void RunParams_scenarioIndex_set(long jarg1, RunParams jarg1_, int jarg2);
	/**
	 * args is a StringVector: the getter returns its address as a long, and the setter takes the
	 * new vector as address plus wrapper, the same pairing used for object arguments elsewhere in
	 * this class.
	 */
	public final static native long RunParams_args_get(long jarg1, RunParams jarg1_);
	public final static native void RunParams_args_set(long jarg1, RunParams jarg1_, long jarg2, StringVector jarg2_);
	public final static native boolean RunParams_allowPause_get(long jarg1, RunParams jarg1_);
	public final static native void RunParams_allowPause_set(long jarg1, RunParams jarg1_, boolean jarg2);
	public final static native void delete_MobileApiResult(long jarg1);
	public final static native long new_MobileApiResult();
	public final static native boolean MobileApiResult_succeeded_get(long jarg1, MobileApiResult jarg1_);
	public final static native void MobileApiResult_succeeded_set(long jarg1, MobileApiResult jarg1_, boolean jarg2);
	public final static native String MobileApiResult_results_get(long jarg1, MobileApiResult jarg1_);
	public final static native void MobileApiResult_results_set(long jarg1, MobileApiResult jarg1_, String jarg2);
	/**
	 * outputFiles follows the same pattern as RunParams args, a StringVector read back as a long
	 * address and set through an address and wrapper pair.
	 */
	public final static native long MobileApiResult_outputFiles_get(long jarg1, MobileApiResult jarg1_);
	public final static native void MobileApiResult_outputFiles_set(long jarg1, MobileApiResult jarg1_, long jarg2, StringVector jarg2_);
	/**
	 * RunInfoVector, StringVector and IntVector expose the same set of calls. Size, positions and
	 * range bounds are int, while capacity and reserve use long, so the two kinds of count have
	 * different Java types and must not be mixed without a cast.
	 */
	public final static native void delete_RunInfoVector(long jarg1);
	public final static native long new_RunInfoVector__SWIG_0();
	/**
	 * The three creators differ by arguments: none, an existing vector given as address and
	 * wrapper, or an int followed by one element on new_RunInfoVector__SWIG_2 below.
	 */
	public final static native long new_RunInfoVector__SWIG_1(long jarg1, RunInfoVector jarg1_);
	public final static native int RunInfoVector_doSize(long jarg1, RunInfoVector jarg1_);
	public final static native boolean RunInfoVector_isEmpty(long jarg1, RunInfoVector jarg1_);
	public final static native void RunInfoVector_doRemoveRange(long jarg1, RunInfoVector jarg1_, int jarg2, int jarg3);
	public final static native long new_RunInfoVector__SWIG_2(int jarg1, long jarg2, RunInfo jarg2_);
	/**
	 * doGet hands back a RunInfo element as a long address, whereas StringVector and IntVector
	 * return the String or int itself; the doSet and doRemove results follow the same split.
	 */
	public final static native long RunInfoVector_doGet(long jarg1, RunInfoVector jarg1_, int jarg2);
	public final static native long RunInfoVector_doSet(long jarg1, RunInfoVector jarg1_, int jarg2, long jarg3, RunInfo jarg3_);
	/**
	 * doAdd has two forms, one taking just the element and one taking an int position before it;
	 * both pass a RunInfo as address plus wrapper.
	 */
	public final static native void RunInfoVector_doAdd__SWIG_0(long jarg1, RunInfoVector jarg1_, long jarg2, RunInfo jarg2_);
	public final static native void RunInfoVector_doAdd__SWIG_1(long jarg1, RunInfoVector jarg1_, int jarg2, long jarg3, RunInfo jarg3_);
	public final static native long RunInfoVector_doRemove(long jarg1, RunInfoVector jarg1_, int jarg2);
	public final static native void RunInfoVector_clear(long jarg1, RunInfoVector jarg1_);
	public final static native long RunInfoVector_capacity(long jarg1, RunInfoVector jarg1_);
	public final static native void RunInfoVector_reserve(long jarg1, RunInfoVector jarg1_, long jarg2);
	public final static native void delete_StringVector(long jarg1);
	public final static native long new_StringVector__SWIG_0();
	public final static native long new_StringVector__SWIG_1(long jarg1, StringVector jarg1_);
	public final static native int StringVector_doSize(long jarg1, StringVector jarg1_);
	public final static native boolean StringVector_isEmpty(long jarg1, StringVector jarg1_);
	public final static native void StringVector_doRemoveRange(long jarg1, StringVector jarg1_, int jarg2, int jarg3);
	/**
	 * Builds a vector from an int and one String, unlike the RunInfo form, which needs that
	 * element as address plus wrapper.
	 */
	public final static native long new_StringVector__SWIG_2(int jarg1, String jarg2);
	public final static native String StringVector_doGet(long jarg1, StringVector jarg1_, int jarg2);
	public final static native String StringVector_doSet(long jarg1, StringVector jarg1_, int jarg2, String jarg3);
	public final static native void StringVector_doAdd__SWIG_0(long jarg1, StringVector jarg1_, String jarg2);
	public final static native void StringVector_doAdd__SWIG_1(long jarg1, StringVector jarg1_, int jarg2, String jarg3);
	public final static native String StringVector_doRemove(long jarg1, StringVector jarg1_, int jarg2);
	public final static native void StringVector_clear(long jarg1, StringVector jarg1_);
	public final static native long StringVector_capacity(long jarg1, StringVector jarg1_);
	public final static native void StringVector_reserve(long jarg1, StringVector jarg1_, long jarg2);
	public final static native void delete_IntVector(long jarg1);
	public final static native long new_IntVector__SWIG_0();
	public final static native long new_IntVector__SWIG_1(long jarg1, IntVector jarg1_);
	public final static native int IntVector_doSize(long jarg1, IntVector jarg1_);
	public final static native boolean IntVector_isEmpty(long jarg1, IntVector jarg1_);
	public final static native void IntVector_doRemoveRange(long jarg1, IntVector jarg1_, int jarg2, int jarg3);
	/**
	 * IntVector elements are plain int values in both directions, so none of its calls pass an
	 * element wrapper.
	 */
	public final static native long new_IntVector__SWIG_2(int jarg1, int jarg2);
	public final static native int IntVector_doGet(long jarg1, IntVector jarg1_, int jarg2);
	public final static native int IntVector_doSet(long jarg1, IntVector jarg1_, int jarg2, int jarg3);
	public final static native void IntVector_doAdd__SWIG_0(long jarg1, IntVector jarg1_, int jarg2);
	public final static native void IntVector_doAdd__SWIG_1(long jarg1, IntVector jarg1_, int jarg2, int jarg3);
	public final static native int IntVector_doRemove(long jarg1, IntVector jarg1_, int jarg2);
	public final static native void IntVector_clear(long jarg1, IntVector jarg1_);
	public final static native long IntVector_capacity(long jarg1, IntVector jarg1_);
	public final static native void IntVector_reserve(long jarg1, IntVector jarg1_, long jarg2);
}
