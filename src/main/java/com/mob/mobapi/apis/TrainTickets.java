/*
 * Looks up train tickets either by train number or between two stations. Each public method queues
 * its action code and arguments via startRequest, and invoke routes the code to a private builder.
 * The builder adds its fields to the common parameters before the GET request on the matching
 * path.
 */
package com.mob.mobapi.apis;

import com.mob.mobapi.API;
import com.mob.mobapi.APICallback;
import com.mob.tools.network.KVPair;

import java.util.ArrayList;

public class TrainTickets extends API {

	public static final String NAME = "TrainTickets";
	public static final int ACTION_QUERY_BY_NO = 1;
	public static final int ACTION_QUERY_BY_STATION = 2;

	@Override
	public String getName() {
		return NAME;
	}

	public void queryByTrainNo(String trainNo, APICallback callback) {
		startRequest("/train/tickets/queryByTrainNo",
				ACTION_QUERY_BY_NO, callback, trainNo);
	}

	public void queryByStationToStation(String start, String end, APICallback callback) {
		startRequest("/train/tickets/queryByStationToStation",
				ACTION_QUERY_BY_STATION, callback, start, end);
	}

	@Override
	protected boolean invoke(int action, APICallback callback, Object... args) {
		switch (action) {
			case ACTION_QUERY_BY_NO: {
				requestByTrainNo((String) args[0], callback);
				return true;
			}

			case ACTION_QUERY_BY_STATION: {
				// args[0] is the start station and args[1] the end, in the order
				// queryByStationToStation passes them; swapping either side reverses the trip.
				requestByStationToStation((String) args[0], (String) args[1], callback);
				return true;
			}
		}
		return false;
	}

	private void requestByTrainNo(String trainNo, APICallback callback) {
		ArrayList<KVPair<String>> params = commonParams();
		// The train number is sent under the parameter name trainno.
		params.add(new KVPair<>("trainno", trainNo));
		requestGet("/train/tickets/queryByTrainNo", ACTION_QUERY_BY_NO, params, callback);
	}

	private void requestByStationToStation(String start, String end, APICallback callback) {
		ArrayList<KVPair<String>> params = commonParams();
		params.add(new KVPair<>("start", start));
		params.add(new KVPair<>("end", end));
		requestGet("/train/tickets/queryByStationToStation", ACTION_QUERY_BY_STATION, params, callback);
	}

}
