package com.xk72.charles.gui.session.tables;

import com.xk72.charles.gui.lib.ComparableLong;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.SourcedTransaction;
import com.xk72.charles.model.Transaction;

import java.time.Duration;
import java.util.Date;
import java.util.Locale;

/**
 * The columns of the sequence table: each gives its value for a transaction.
 */
public enum TransactionField {
	/**
	 * The row's node itself, which the icon renderer draws; any transaction is as wide.
	 */
	ICON("", "Icon", ModelNode.class, 0, new Transaction()) {
		@Override
		public Object get(Transaction t) {
			// The whole transaction is returned for the icon renderer.
			// getDecoratedTransactionValue gives the decorated node instead.
			return t;
		}
	},
	HTTP_STATUS("Code", "Status Code", Integer.class, 0, 999) {
		@Override
		public Object get(Transaction t) {
			int status = t.getResponseStatus();
			// A status of 0 is shown as an empty cell.
			return status != 0 ? status : null;
		}
	},
	HTTP_METHOD("Method", "Method", String.class, 0, null) {
		@Override
		public Object get(Transaction t) {
			return t.getMethod();
		}
	},
	HOST("Host", "Host", String.class, 1, null) {
		@Override
		public Object get(Transaction t) {
			// A port of -1 leaves out the port. Otherwise it is e.g. "example.com:8080".
			return t.getPort() != -1 ? t.getHost() + ":" + t.getPort() : t.getHost();
		}
	},
	PATH("Path", "Path", String.class, 2, null) {
		@Override
		public Object get(Transaction t) {
			return t.getFile();
		}
	},
	REQUEST_TIME("Start", "Start Time", Date.class, 0, new Date(0)) {
		@Override
		public Object get(Transaction t) {
			return t.getStartTime();
		}
	},
	DURATION("Duration", "Duration", Duration.class, 0, Duration.ofMillis(99999)) {
		@Override
		public Object get(Transaction t) {
			// A negative duration is shown as an empty cell.
			return t.getDuration() >= 0 ? Duration.ofMillis(t.getDuration()) : null;
		}
	},
	TOTAL_SIZE("Size", "Total Size", ComparableLong.class, 0, new ComparableLong(1023)) {
		@Override
		public Object get(Transaction t) {
			// Never null, even when the size is 0.
			return new ComparableLong(t.getTotalSize());
		}
	},
	STATUS("Status", "Status", String.class, 0, "Connected") {
		@Override
		public Object get(Transaction t) {
			String status = t.getStatus() != null ? t.getStatus().name() : null;
			// An enum name such as CONNECTED is shown as "Connected".
			return status != null ? status.charAt(0) + status.substring(1).toLowerCase(Locale.ROOT) : null;
		}
	},
	/**
	 * Why a transaction failed, or what kind of exchange it is when not plain HTTP.
	 */
	INFO("Info", "Info", String.class, 1, null) {
		@Override
		public Object get(Transaction t) {
			if (t.getException() != null) {
				// Falls back to the exception's simple class name when it has no message.
				return t.getException().getMessage() != null ? t.getException().getMessage() : t.getException().getClass().getSimpleName();
			}
			// WebSocket takes precedence over Tunnel. A null flag counts as false.
			return Boolean.TRUE.equals(t.getWebSocket()) ? "WebSocket" : Boolean.TRUE.equals(t.getTunnel()) ? "Tunnel" : null;
		}
	},
	NOTES("Notes", "Notes", String.class, 1, null) {
		@Override
		public Object get(Transaction t) {
			return t.getNotes();
		}

		@Override
		public boolean isEditable(ModelNode node) {
			// Only Transaction nodes are editable, which is what lets setValue cast.
			return node instanceof Transaction;
		}

		@Override
		public void setValue(Object value, ModelNode node) {
			((Transaction) node).setNotes((String) value);
		}
	};

	private final String name;
	private final String fullName;
	private final Class<?> type;
	private final float growWeight;
	private final Object referenceValue;

	TransactionField(String name, String fullName, Class<?> type, float growWeight, Object referenceValue) {
		this.name = name;
		this.fullName = fullName;
		this.type = type;
		this.growWeight = growWeight;
		this.referenceValue = referenceValue;
	}

	public abstract Object get(Transaction t);

	/**
	 * The value for a node made from a transaction: the icon of the node itself, the rest from its
	 * source.
	 */
	public Object getDecoratedTransactionValue(SourcedTransaction node) {
		// ICON takes the decorated node itself, so that node's own icon is drawn. Every other
		// column reads the source transaction.
		return this == ICON ? node : get(node.getSource());
	}

	public boolean isEditable(ModelNode node) {
		// Columns are read-only unless they override this; NOTES is the only one that does.
		return false;
	}

	public void setValue(Object value, ModelNode node) {
	}

	public String getName() {
		return name;
	}

	public String getFullName() {
		return fullName;
	}

	public Class<?> getType() {
		return type;
	}

	/**
	 * The share of spare table width that the column takes.
	 */
	public float getGrowWeight() {
		return growWeight;
	}

	/**
	 * A value as wide as the column's values, for sizing the column without measuring them; null
	 * to measure them.
	 */
	public Object getReferenceValue() {
		return referenceValue;
	}
}
