package billing;

/**
 * STAND-IN for the operator's billing service, which cannot be reached from here. It is not the
 * real service: it takes the request and answers that nothing was paid. Only a test's own call to
 * answerPaid makes it answer paid; nothing in the game calls that.
 */
public final class BillingService {
	private static boolean paid = false;

	private BillingService() {
	}

	/** Asks the service to charge the account for the offer code; true when it was paid. */
	public static boolean charge(String account, String code) {
		return paid && account != null && code != null;
	}

	/** For tests only: makes the stand-in answer paid (true) or unpaid (false). */
	public static void answerPaid(boolean answer) {
		paid = answer;
	}
}
