/*
 * Holds one WebSocket frame's type, direction, time and size as given to the constructor, and
 * derives a content type from the frame type.
 */
package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.wpm.api.WebSocketMessage;

import java.util.Date;

public class WebSocketMessageImpl implements WebSocketMessage {
	
	private WebSocketMessage.Type mType;
	private WebSocketMessage.Direction mDirection;
	private Date mAtDateTime;
	private int mContentSize;
	
	public WebSocketMessageImpl(Type type, Direction direction, Date atDateTime,
			int contentSize) {
		super();
		this.mType = type;
		this.mDirection = direction;
		this.mAtDateTime = atDateTime;
		this.mContentSize = contentSize;
	}
	
	@Override
	public Type getType() {
		return mType;
	}
	
	@Override
	public Direction getDirection() {
		return mDirection;
	}
	
	@Override
	public Date getAtDateTime() {
		return mAtDateTime;
	}
	
	@Override
	public int getContentSize() {
		return mContentSize;
	}
	
	@Override
	public String getContentMimeType() {
		// BINARY frames report application/octet-stream, CLOSE frames report no type, and every
		// other type is treated as text/plain.
		switch (mType) {
		case BINARY:
			return "application/octet-stream";
		case CLOSE:
			return null;
		default:
			return "text/plain";
		}
	}
}
