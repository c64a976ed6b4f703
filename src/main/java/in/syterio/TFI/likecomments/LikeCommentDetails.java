/*
 * Plain holder for one like or comment row, read by LikeCommentAdapter.
 */
package in.syterio.TFI.likecomments;

import java.util.Date;

public class LikeCommentDetails {

	public String userPic;
	public String userName;
	public String userEmail;
	public String comment;
	public Date date;
	

}
