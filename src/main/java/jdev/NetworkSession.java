package jdev;

import billing.BillingService;

/**
 * One payment offer sent to the billing service. getState() is what MessageCanvas shows: 0 the
 * offer, 1-3 the steps of a send, 4 the result once RefreshTask has dispatched it, 5 a failure.
 */
final class NetworkSession {
	/**
	 * The state is static, so one send at a time. MessageCanvas reads it through getState.
	 */
	private static int state = 0;
	private TextCallback callback;

	private NetworkSession(TextCallback callback) {
		this.callback = callback;
	}

	static NetworkSession create(MessageCanvas callback, int mode) {
		return new NetworkSession(callback);
	}

	static int getState() {
		return state;
	}

	static void reset() {
		state = 0;
	}

	static void dispatch(int newState) {
		state = newState;
	}

	/** Sends the request; 4 when the payment went through. Never throws. */
	final int send(String account, String code) {
		state = 1;
		callback.accept("==连接中==");
		state = 2;
		callback.accept("==等待应答==");
		boolean paid;
		try {
			paid = BillingService.charge(account, code);
		} catch (RuntimeException e) {
			paid = false;
		}
		state = 3;
		if (!paid) {
			state = 5;
			return 5;
		}
		new RefreshTask(this).run();
		return 4;
	}
}
