/*
 * Shows the selected patient's name, identifier and birth date above a list of that patient's
 * recordings, listed in reverse array order, and sends row taps, swipes and deletes to the host
 * activity through DataContainerInterface. onAttach binds the host. onCreateView inflates the
 * layout and wires the back, more and add buttons. Each onResume rebuilds the patient header,
 * installs a fresh RecordingListAdapter and hands it to APICalls.getRecordingList.
 * refreshListContent later copies applicationBase.cachedRecordings into that adapter, and onPause
 * empties it. Rows whose user_id matches the signed-in user get a swipe-to-reveal delete button;
 * other rows just open on tap.
 */
package com.alnerio.android;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordingListFragment extends ListFragment {
	private static final String TAG = RecordingListFragment.class.getSimpleName();

	private DataContainerInterface mInterface;
	private View mView;
    private EkoAndroid applicationBase;

	private LayoutInflater mInflater;
	private RecordingListAdapter mRecordingListAdapter;
	private ViewFlipper mListFlipper;

    private String patientId;

	public RecordingListFragment() {}

	/**
	 * Callbacks the host activity must supply; the back button and every row action go through
	 * them.
	 */
	public interface DataContainerInterface {
		void loadRecording(String recordingId);
		void deleteRecording(String recordingId);
		void removeCurrentFragment();
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    try {
	    	// Rethrows with the host's description, so a host that lacks the interface fails when
	    	// the fragment is attached rather than at the first tap.
	    	mInterface = (DataContainerInterface) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must implement DataContainerInterface");
	    }
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.recording_list, container, false);
        mInflater = inflater;
		// applicationBase is only set here, so onResume and refreshListContent rely on
		// onCreateView having run first.
		applicationBase = (EkoAndroid) getActivity().getApplicationContext();

        mListFlipper = (ViewFlipper) mView.findViewById(R.id.recording_list_list_flipper);
        final View.OnClickListener clickListener = new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.recording_list_back:
                        mInterface.removeCurrentFragment();
						break;

					case R.id.recording_list_more:
                        Intent intent = new Intent(getActivity(), PatientActionActivity.class);
						startActivity(intent);
						break;

					case R.id.recording_list_add:
						// Makes the patient shown on this screen the current patient before
						// MainPanelActivity is started.
						applicationBase.currentPatient = applicationBase.selectedPatient;

						Intent addIntent = new Intent(getActivity(), MainPanelActivity.class);
						// With CLEAR_TOP, an existing MainPanelActivity in the task is brought
						// forward and the activities above it are finished, instead of a second
						// copy being stacked; the receiving activity sees "add_recording" through
						// getAction.
						addIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						addIntent.setAction("add_recording");
						startActivity(addIntent);

						break;

					default:
						break;
        		}
        	}
        };

        mView.findViewById(R.id.recording_list_back).setOnClickListener(clickListener);
        mView.findViewById(R.id.recording_list_more).setOnClickListener(clickListener);
        mView.findViewById(R.id.recording_list_add).setOnClickListener(clickListener);

        return mView;
    }

	@Override 
	public void onResume() {
		super.onResume();
		// check patient
    	if (((DataActivity) getActivity()).applicationBase.selectedPatient == null) {
			// With no selected patient there is nothing to list, so the host is asked to remove
			// this fragment and no load is started.
			mInterface.removeCurrentFragment();
    	} else {
    		try {
    			// set patient data
		    	patientId = applicationBase.selectedPatient.getString("id");
				String identifier = applicationBase.selectedPatient.getString("identifier");
				String firstName = applicationBase.selectedPatient.getString("first_name");
				String lastName = applicationBase.selectedPatient.getString("last_name");
				String dob = applicationBase.selectedPatient.getString("dob");

                ((TextView) mView.findViewById(R.id.recording_list_empty_message)).setText(String.format(
                        getString(R.string.recording_empty_message), firstName));
                ((TextView) mView.findViewById(R.id.recording_list_empty_instruction)).setText(String.format(
                        getString(R.string.recording_empty_instruction), firstName));

				// Builds "Last, First" when both parts are present, only the last name when the
				// first is empty, and only the first name (possibly empty) when the last is empty.
				String name = "";
				if (lastName.length() > 0) {
					name += lastName;
					if (firstName.length() > 0) {
						name += ", " + firstName;
					}
				} else {
					name += firstName;
				}
				String dobString = "";
				// An empty dob leaves the birth line blank instead of showing a bare "b. ".
				if (dob.length() > 0) {
					dobString = "b. " + Utils.dateTextFromDob(dob);
				}

				((TextView) mView.findViewById(R.id.recording_list_name)).setText(name);
				((TextView) mView.findViewById(R.id.recording_list_id)).setText(identifier);
				((TextView) mView.findViewById(R.id.recording_list_dob)).setText(dobString);
    		} catch (Exception e) { e.printStackTrace(); }

    		// load recordings from API
    		mRecordingListAdapter = new RecordingListAdapter();
    		// A new adapter on each resume means rows from a previous visit or patient are never
    		// reused; child 0 of the flipper is shown while the request runs.
    		setListAdapter(mRecordingListAdapter);
    		mListFlipper.setDisplayedChild(0);
    		// The adapter and patientId are handed to the API call; this fragment fills the
    		// adapter only through refreshListContent.
    		APICalls.getRecordingList(mRecordingListAdapter, patientId, (EkoAndroid) getActivity().getApplicationContext());
    	}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Drops the recordings so that nothing stale is listed before the next onResume reloads
		// them. A fragment that removed itself on its first resume has no adapter.
		if (mRecordingListAdapter != null) mRecordingListAdapter.clear();
	}

	/**
	 * Points the adapter at the cached array, redraws, then shows flipper child 1 when there are
	 * no recordings and child 0 otherwise. It needs onResume to have created the adapter first, or
	 * mRecordingListAdapter is still null.
	 */
	public void refreshListContent() {
		mRecordingListAdapter.setRecordings(applicationBase.cachedRecordings);
		mRecordingListAdapter.notifyDataSetChanged();
		if (mRecordingListAdapter.getCount() == 0) {
			mListFlipper.setDisplayedChild(1);
		} else {
			mListFlipper.setDisplayedChild(0);
		}
	}

	/**
	 * Backed directly by the JSONArray it is given, not a copy; a null array counts as an empty
	 * list.
	 */
	public class RecordingListAdapter extends BaseAdapter {
		private JSONArray mRecordings = null;

		public void setRecordings(JSONArray recordings) {
			mRecordings = recordings;
		}
		
		@Override
		public int getCount() {
			return (mRecordings == null) ? 0 : mRecordings.length();
		}

		@Override
		public Object getItem(int pos) {
			if (mRecordings != null) {
				try {
					// Rows run from the end of the array backwards: with 3 recordings, position 0
					// reads index 2 and position 2 reads index 0.
					return mRecordings.get(mRecordings.length() - 1 - pos);
				} catch (Exception e) { e.printStackTrace(); }
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The ID is just the row position, so it shifts whenever the array changes.
			return position;
		}
		
		/**
		 * Nulls the array so getCount returns 0, then tells the list to redraw.
		 */
		public void clear() {
			mRecordings = null;
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			RecordingViewHolder viewHolder;
			// A fresh row gets its child views looked up once and stored in the tag; recycled rows
			// reuse the holder.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.listitem_recordings, parent, false);

                /* Create 'ViewHolder' containers for each reused attribute */
				viewHolder = new RecordingViewHolder();
				viewHolder.createdDate = (TextView) convertView.findViewById(R.id.listitem_recordings_date);
				viewHolder.createdTime = (TextView) convertView.findViewById(R.id.listitem_recordings_time);
				viewHolder.positionPosture = (TextView) convertView.findViewById(R.id.listitem_recordings_position_stance);
                viewHolder.deleteView = convertView.findViewById(R.id.listitem_recordings_delete);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (RecordingViewHolder) convertView.getTag();
				// A recycled row may have had its delete button revealed for another recording, so
				// it starts hidden again.
				viewHolder.deleteView.setVisibility(View.GONE);
            }

            try {
			    // A null item or missing key throws here and is caught at the end of getView.
			    JSONObject recording = (JSONObject) getItem(position);

                /* create strings for the recording view attributes */
                String dateTimeString = Utils.getLocalTimeString(recording.getString("created_at"));
                // The date and time are taken from either side of a double space; without one,
                // index 1 throws and the row keeps its old text.
                String date = dateTimeString.split("  ")[0];
                String time	= dateTimeString.split("  ")[1];
                // parsed[0] is a position key, parsed[1] a position index and parsed[2] a posture
                // index, the last two parsed as integers.
                String[] parsed = Utils.parsePositionPostureInfo(recording);
                String positionString = Utils.getRecordingPositionString(parsed[0], Integer.parseInt(parsed[1]), false);
                String postureString = Utils.getRecordingPostureString(Integer.parseInt(parsed[2]), false);
                String creatorId = recording.getString("user_id");
                String userId = applicationBase.userInfo.getString("id");
                // A recording is shared when its creator is not the signed-in user; only unshared
                // ones can be deleted.
                boolean shared = !creatorId.equals(userId);

                String positionPosture = "";
                // Element 0 of HEART_POSITIONS or POSTURE_OPTIONS is left out of the label: both
                // non-zero gives "position  /  posture", only one gives that one alone, and
                // neither gives an empty label.
                if (!positionString.equals(Constants.HEART_POSITIONS[0])) {
                    positionPosture += positionString;
                    if (!postureString.equals(Constants.POSTURE_OPTIONS[0])) {
                        positionPosture += "  /  " + postureString;
                    }
                } else if (!postureString.equals(Constants.POSTURE_OPTIONS[0])) {
                    positionPosture += postureString;
                }

                /* update the visual elements */
                viewHolder.createdDate.setText(date);
                viewHolder.createdTime.setText(time);
				viewHolder.positionPosture.setText(positionPosture);
                if (!shared) {
                    // The recording is looked up again when tapped, so the ID is read from the
                    // array as it is at that moment.
                    viewHolder.deleteView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                JSONObject thisRecording = (JSONObject) getItem(position);
                                String recordingId = thisRecording.getString("id");
                                mInterface.deleteRecording(recordingId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // A final copy so the anonymous listener can reach this row's holder.
                    final RecordingViewHolder holder = viewHolder;
                    convertView.setOnTouchListener(new View.OnTouchListener() {
                        // Start point, end point and swipe state belong to this listener; each
                        // getView call on an owned row installs a new one.
                        float x1,x2;
                        float y1, y2;
                        boolean listeningForSwipe = false;

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch(event.getAction()) {
                                // Returning true on down makes the row receive the following move
                                // and up events.
                                case MotionEvent.ACTION_DOWN: {
                                    x1 = event.getX();
                                    y1 = event.getY();
                                    listeningForSwipe = true;
                                    if (Constants.DEBUG) Log.d(TAG, "action down");
                                    return true;
                                }

                                case MotionEvent.ACTION_UP: {
                                    if (Constants.DEBUG) Log.d(TAG, "action up");
                                    if (listeningForSwipe) {
                                        // A plain tap first hides a revealed delete button; only a
                                        // tap with it hidden opens the recording.
                                        if (holder.deleteView.getVisibility() == View.VISIBLE) {
                                            holder.deleteView.setVisibility(View.GONE);
                                            return true;
                                        } else {
                                            JSONObject thisRecording = (JSONObject) getItem(position);
                                            try {
                                                String recordingId = thisRecording.getString("id");
                                                mInterface.loadRecording(recordingId);
                                            } catch (Exception e) { e.printStackTrace(); }
                                            return true;
                                        }
                                    }
                                    break;
                                }

                                case MotionEvent.ACTION_MOVE: {
                                    if (listeningForSwipe) {
                                        x2 = event.getX();
                                        y2 = event.getY();

                                        // A positive deltaX means the finger moved left. Example:
                                        // x1 = 200 and x2 = 180 give deltaX 20 > 15, so delete is
                                        // revealed; x2 = 220 gives -20 and hides it. Mostly
                                        // vertical moves are ignored so the list can scroll.
                                        float deltaX = x1 - x2;
                                        float deltaY = y1 - y2;

                                        if (Math.abs(deltaX) > Math.abs(deltaY)) {
                                            if (deltaX > 15) {
                                                if (Constants.DEBUG) Log.d(TAG, "left swipe consumed");
                                                holder.deleteView.setVisibility(View.VISIBLE);
                                                // Clearing the flag stops the up that ends a swipe
                                                // from also opening the recording.
                                                listeningForSwipe = false;
                                                return false;
                                            } else if (deltaX < -15){
                                                if (Constants.DEBUG) Log.d(TAG, "right swipe consumed");
                                                holder.deleteView.setVisibility(View.GONE);
                                                listeningForSwipe = false;
                                                return false;
                                            }
                                        }
                                    }
                                    break;
                                }

                                // Other actions, such as cancel, go unhandled and leave the swipe
                                // flag as it was.
                                default:
                                    return false;
                            }
                            return true;
                        }
                    });
                } else {
                    // A recycled row may still carry an owned row's delete and touch listeners, so
                    // they are removed before plain tap-to-open is set.
                    viewHolder.deleteView.setOnClickListener(null);
                    convertView.setOnTouchListener(null);

                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            JSONObject thisRecording = (JSONObject) getItem(position);
                            try {
                                String recordingId = thisRecording.getString("id");
                                mInterface.loadRecording(recordingId);
                            } catch (Exception e) { e.printStackTrace(); }
                        }
                    });
                }

            } catch (Exception e) {
                // The row is still shown, with what was filled in before the failure.
                e.printStackTrace();
            }

			return convertView;
		}
	}

	static class RecordingViewHolder {
		TextView createdDate;
		TextView createdTime;
		TextView positionPosture;
		View deleteView;
	}
}
