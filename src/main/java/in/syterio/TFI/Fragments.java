/*
 * Gives each app screen an int id, which callers read with getValue and pass to Home.displayView,
 * as FindPeopleFragment does with DISPLAY_USER_LIST. The ids are neither contiguous nor in
 * declaration order.
 */
package in.syterio.TFI;

public enum Fragments
{
	HOME(0),
	DISPLAY_USER_LIST(1),
	NEWS(2),
	EVENTS(3),
    PUBLICATIONS(40000),
	ACHIEVEMENTS(6),
	ENGAGE(7),
	INVITE_FRIENDS(8),
	SUPPORT_SCHOOL(8000),
	CONTACT_SCHOOL(9),
	JOBS(4),
	DISCUSSION_BOARD(11),
	PROFILE(19),
	SETTINGS(20),
	LOGOUT(21),
	LINKEDIN(22),
	FIND_PEOPLE(23),
	DETAIL_USER_PROFILE(24),
	RECRUIT_FROM_COLLEGE(25),
    JOB_SEARCH(26),
    POST_NEW_JOB(27),
    BROWSE_JOBS(28),
    DETAIL_JOB_PROFILE(29),
    SUBMIT_NEWS(30),
    SUBMIT_DISCUSSION(31),
    DETAIL_DISCUSSION(32),
    DETAIL_NEWS(33),
    DISPLAY_COLLEGE_ACHIEVEMENTS(34),
    DISPLAY_ALUMNI_ACHIEVEMENTS(35),
    DETAIL_ACHIEVEMENTS(36),
    SUBMIT_ACHIEVEMENTS(37),
    SUBMIT_EVENTS(38),
    DISPLAY_EVENTS(39),
    MY_EVENTS(40),
    WHO_IS_ATTENDING(41),
    SEARCH_EVENTS(42),
    MY_JOBS(43),
    SEARCH(44),
    PUBLICATIONS_WEBVIEW(45),
    SUPPORTDOON_DISPLAY(46),
    SUPPORTDOON_WEBVIEW(47),
    SCHEDULE_A_VISIT(48);


    private final int id;
	private Fragments(int value)
	{
		id=value;
	}
	/**
	 * Use this id, not ordinal(): JOBS is declared eleventh but returns 4.
	 */
	public final int getValue(){return id;}
}
