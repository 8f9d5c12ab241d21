/*
 * Gives read-only access to a transaction by passing each call to the wrapped BaseTransaction.
 * Related transactions (master, parent, deepest active child, direct children) come back as fresh
 * surrogates, with null when the transaction has none. Status and sampled state are returned as
 * strings via toString. The wrapped transaction is fixed at construction and never replaced.
 */
package com.valbevan.fusionreactor.core.api;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.api.ITransactionSurrogate;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TransactionSurrogate implements ITransactionSurrogate {

	private final BaseTransaction txn;

	/**
	 * Null is rejected here, so every method below can dereference txn without a check.
	 */
	public TransactionSurrogate(BaseTransaction txn) {
		if (txn == null)
			throw new IllegalArgumentException(
					"Can't construct a transaction surrogate from a null argument.");
		this.txn = txn;
	}

	@Override
	public String getDescription() {
		return txn.getDescription();
	}

	@Override
	public String getSecureDescription() {
		return txn.getSecureDescription();
	}

	@Override
	public String getApplicationName() {
		// Returns only the name text of the application name object.
		return txn.getApplicationName().getName();
	}

	@Override
	public String getTransactionName() {
		return txn.getTransactionName().getName();
	}

	@Override
	public String getFlavor() {
		return txn.getFlavor();
	}

	@Override
	public String getSubFlavor() {
		return txn.getSubFlavour();
	}

	@Override
	public String getFullTransactionId() {
		return txn.getFullTransactionId();
	}

	@Override
	public long getTransactionId() {
		return txn.getTransactionId();
	}

	@Override
	public long getPerFlavorTransactionId() {
		return txn.getPerFlavorTransactionId();
	}

	@Override
	public long getStartTime() {
		return txn.getStartTime();
	}

	@Override
	public long getStartTimeNanos() {
		return txn.getNanoStartTime();
	}

	@Override
	public long getEndTime() {
		return txn.getEndTime();
	}

	@Override
	public long getEndTimeNanos() {
		return txn.getNanoEndTime();
	}

	@Override
	public long getDuration() {
		return txn.getDuration();
	}

	@Override
	public long getDurationNanos() {
		return txn.getDurationNanos();
	}

	@Override
	public Map<String, Object> getProperties() {
		// Returns the map exactly as the transaction hands it out, with no wrapping.
		return txn.getProperties();
	}

	@Override
	public ITransactionSurrogate getMasterTransaction() {
		// Each call builds a new surrogate, so two calls return different objects for the same
		// master transaction.
		BaseTransaction masterTransaction = txn.getMasterTransaction();
		return masterTransaction == null ? null : new TransactionSurrogate(
				masterTransaction);
	}

	@Override
	public ITransactionSurrogate getParentTransaction() {
		BaseTransaction parent = txn.getParent();
		return parent == null ? null : new TransactionSurrogate(parent);
	}

	@Override
	public ITransactionSurrogate getDeepestActiveChild() {
		BaseTransaction deepestActiveChild = txn.getDeepestActiveChild();
		return deepestActiveChild == null ? null
				: new TransactionSurrogate(deepestActiveChild);
	}

	@Override
	public ITransactionSurrogate[] getDirectChildren() {
		List<BaseTransaction> directChildren = txn.getDirectChildren();
		List<ITransactionSurrogate> children = new LinkedList<>();
		// Null entries in the child list are skipped, so the array can be shorter than the
		// transaction's own list.
		for (BaseTransaction child : directChildren) {
			if (child != null) {
				children.add(new TransactionSurrogate(child));
			}
		}
		// A list with no non-null children gives an empty array, never null.
		return children.toArray(new ITransactionSurrogate[children.size()]);
	}

	@Override
	public boolean hasChildren() {
		return txn.hasChildren();
	}

	@Override
	public boolean isMasterTransaction() {
		return txn.isMasterTransaction();
	}

	@Override
	public String getStatus() {
		// Status is exposed as its toString text rather than the underlying type.
		return txn.getStatus().toString();
	}

	@Override
	public long getThreadId() {
		return txn.getThreadId();
	}

	@Override
	public String getThreadName() {
		return txn.getThreadName();
	}

	@Override
	public boolean isFinished() {
		return txn.isFinished();
	}

	@Override
	public boolean isInError() {
		return txn.isInError();
	}

	@Override
	public Throwable getTrappedThrowable() {
		return txn.getTrappedThrowable();
	}

	@Override
	public String getTraceId() {
		return txn.getTraceID();
	}

	@Override
	public String getSpanId() {
		return txn.getSpanID();
	}

	@Override
	public String getSampledState() {
		// Sampled state is likewise reduced to its toString text.
		return txn.getSampledState().toString();
	}

	@Override
	public boolean isSampled() {
		return txn.isSampled();
	}
}
