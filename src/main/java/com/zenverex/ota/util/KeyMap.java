/*
 * Translates integer key identifiers into three kinds of string: a two-character hex device code
 * chosen per controller model string, a KEYCODE_-style name, and a short display label. The
 * constants are the values the switches compare against: keyboard codes, mouse codes offset from
 * 1000, single-bit flags, and plain values from 188 to 203 used by the controller-button branch.
 * Every lookup is a stateless static switch that returns the token "NON_" for any value it does
 * not list, so callers test for that token instead of null. toDeviceCode reads its keyEvent
 * argument differently depending on which model branch matches, while keyCodeName and keyLabel
 * take only the code.
 */
package com.zenverex.ota.util;

import android.view.KeyEvent;

/**
 * Key code constants and lookups that turn key codes into controller device codes and display names.
 */
public class KeyMap {
	
	
	/**
	 * Single-bit flag values that the controller-button branch of toDeviceCode compares against
	 * keyEvent one whole value at a time, so each case matches exactly one power of two and never
	 * a mask.
	 */
	public static final int BIT_0 = 1; // 0000000001
	public static final int BIT_1 = 2; // 0000000010
	public static final int BIT_2 = 4; // 0000000100
	public static final int BIT_3 = 8; // 0000001000
	/**
	 * Holds the same value as BIT_4, so the pair is interchangeable, but only one of them can be a
	 * case label in a given switch because duplicate labels do not compile.
	 */
	public static final int BIT_4_ALT = 16; // 0000010000
	public static final int BIT_4 = 16; // 0000010000
	public static final int BIT_5_ALT = 32; // 0000100000
	public static final int BIT_5 = 32; // 0000100000
	public static final int BIT_6 = 64; // 0001000000
	public static final int BIT_7 = 128; // 0010000000
	public static final int BIT_8 = 256; // 0100000000
	public static final int BIT_9 = 512; // 1000000000
	public static final int BIT_10 = 1024; // 10000000000
	public static final int BIT_11 = 2048;
	public static final int BIT_12 = 4096;
	public static final int BIT_13 = 8192;
	public static final int BIT_14 = 16384;
	public static final int BIT_15 = 32768;
	public static final int BIT_16 = 65536;
	/**
	 * BIT_28 and BIT_28_ALT are equal; toDeviceCode uses the _ALT name, and either name would
	 * select the same case.
	 */
	public static final int BIT_28 = 268435456;
	public static final int BIT_28_ALT = 268435456;
	public static final int BIT_29 = 536870912;
	
	/**
	 * No case in toDeviceCode lists bits 17 through 27, so passing any of these values there
	 * yields "NON_".
	 */
	public static final int BIT_17 = 131072;
	public static final int BIT_18 = 262144;
	public static final int BIT_20 = 1048576;
	public static final int BIT_21 = 2097152;
	public static final int BIT_22 = 4194304;
	public static final int BIT_23 = 8388608;
	public static final int BIT_24 = 16777216;
	public static final int BIT_25 = 33554432;
	public static final int BIT_26 = 67108864;
	public static final int BIT_27 = 134217728;
	public static final int CODE_27 = 27;
	
	/**
	 * Plain decimal values, not bit flags, that only the controller-button branch of toDeviceCode
	 * maps; they run consecutively from 188 to 203 and map to consecutive tokens.
	 */
	public static final int CODE_188 = 188;
	public static final int CODE_189 = 189;
	public static final int CODE_190 = 190;
	public static final int CODE_191 = 191;
	public static final int CODE_192 = 192;
	public static final int CODE_193 = 193;
	public static final int CODE_194 = 194;
	public static final int CODE_195 = 195;
	public static final int CODE_196 = 196;
	public static final int CODE_197 = 197;
	public static final int CODE_198 = 198;
	public static final int CODE_199 = 199;
	
	public static final int CODE_200 = 200;
	public static final int CODE_201 = 201;
	public static final int CODE_202 = 202;
	public static final int CODE_203 = 203;
	
	/**
	 * Keyboard key codes used as case labels next to android.view.KeyEvent constants in the same
	 * switches, so each value must stay distinct from the other labels in that switch or the class
	 * stops compiling. The number-pad digits run 0x90 to 0x98 here, and NUMPAD_9 is declared
	 * further down as 0x99.
	 */
	public static final int KEYCODE_NUMPAD_0 						= 0x90;
	public static final int KEYCODE_NUMPAD_1 						= 0x91;
	public static final int KEYCODE_NUMPAD_2 						= 0x92;
	public static final int KEYCODE_NUMPAD_3 						= 0x93;
	public static final int KEYCODE_NUMPAD_4 						= 0x94;
	public static final int KEYCODE_NUMPAD_5 						= 0x95;
	public static final int KEYCODE_NUMPAD_6 						= 0x96;
	public static final int KEYCODE_NUMPAD_7 						= 0x97;
	public static final int KEYCODE_NUMPAD_8 						= 0x98;
	public static final int KEYCODE_ESCAPE 							= 0x6f;
	public static final int KEYCODE_F1 								= 0x83;
	public static final int KEYCODE_F2 								= 0x84;
	public static final int KEYCODE_F3 								= 0x85;
	public static final int KEYCODE_F4 								= 0x86;
	public static final int KEYCODE_F5 								= 0x87;
	public static final int KEYCODE_F6 								= 0x88;
	public static final int KEYCODE_F7 								= 0x89;
	public static final int KEYCODE_F8 								= 0x8a;
	public static final int KEYCODE_F9 								= 0x8b;
	public static final int KEYCODE_F10 							= 0x8c;
	public static final int KEYCODE_F11 							= 0x8d;
	public static final int KEYCODE_F12 							= 0x8e;
	/**
	 * Print screen, Home and the four arrow keys use values above 0xff (0x172, 0x176, 0x17b to
	 * 0x17e), so these codes do not fit in a single byte.
	 */
	public static final int KEYCODE_PRTSCN 							= 0x172;
	public static final int KEYCODE_SCROLL_LOCK 					= 0x74;
	public static final int KEYCODE_PAUSE_BREAK 					= 0x79;
	public static final int KEYCODE_GRAVE 							= 0x44;//grave accent ``
	public static final int KEYCODE_MINUS 							= 0x45;//-_
	public static final int KEYCODE_BASKSPACE 						= 0x43;
	public static final int KEYCODE_INSERT 							= 0x7c;
	public static final int KEYCODE_HOME 							= 0x176;
	public static final int KEYCODE_PAGE_UP 						= 0x5c;
	public static final int KEYCODE_NUM_LOCK 						= 0x8f;
	public static final int KEYCODE_NUMPAD_DIVIDE 					= 0x9a;
	public static final int KEYCODE_NUMPAD_MULTIPLY 				= 0x9b;
	public static final int KEYCODE_NUMPAD_SUBTRACT 				= 0x9c;
	public static final int KEYCODE_NUMPAD_ADD 						= 0x9d;
	public static final int KEYCODE_T 								= 0x30;
	public static final int KEYCODE_Y 								= 0x35;
	public static final int KEYCODE_U 								= 0x31;
	public static final int KEYCODE_I 								= 0x25;
	public static final int KEYCODE_O 								= 0x2b;
	public static final int KEYCODE_P 								= 0x2c;
	public static final int KEYCODE_LEFT_BRACKET 					= 0x47;//[
	public static final int KEYCODE_RIGHT_BRACKET 					= 0x48;//]
	public static final int KEYCODE_DELETE 							= 0x70;
	public static final int KEYCODE_MOVE_END 						= 0x7b;
	public static final int KEYCODE_PAGE_DOWN 						= 0x5d;
	public static final int KEYCODE_CAPS_LOCK 						= 0x73;
	public static final int KEYCODE_H 								= 0x24;
	public static final int KEYCODE_J 								= 0x26;
	public static final int KEYCODE_K 								= 0x27;
	public static final int KEYCODE_L 								= 0x28;
	public static final int KEYCODE_BACKSLASH 						= 0x49;//|
	public static final int KEYCODE_SEMICOLON 						= 0x4a;
	public static final int KEYCODE_APOSTROPHE						= 0x4b;//'
	public static final int KEYCODE_5 								= 0xc;
	public static final int KEYCODE_F 								= 0x22;
	public static final int KEYCODE_Z 								= 0x36;
	public static final int KEYCODE_C 								= 0x1f;
	public static final int KEYCODE_SPACE 							= 0x3e;
	public static final int KEYCODE_TAB 							= 0x3d;
	public static final int KEYCODE_ALT_LEFT 						= 0x39;
	public static final int KEYCODE_ALT_RIGHT 						= 0x3a;
	public static final int KEYCODE_SHIFT_LEFT 						= 0x3b;
	public static final int KEYCODE_SHIFT_RIGHT 					= 0x3c;
	public static final int KEYCODE_CTRL_LEFT 						= 0x71;
	public static final int KEYCODE_CTRL_RIGHT 						= 0x72;
	public static final int KEYCODE_W 								= 0x33;
	public static final int KEYCODE_S 								= 0x2f;
	public static final int KEYCODE_D 								= 0x20;
	public static final int KEYCODE_A 								= 0x1d;
	public static final int KEYCODE_EQUALS 							= 0x46;//=+
	public static final int KEYCODE_Q 								= 0x2d;
	public static final int KEYCODE_G 								= 0x23;
	public static final int KEYCODE_E 								= 0x21;
	public static final int KEYCODE_X 								= 0x34;
	public static final int KEYCODE_R 								= 0x2e;
	public static final int KEYCODE_M 								= 0x29;
	/**
	 * Mouse codes are 0x3e8 (1000) plus a button index, giving 1001 to 1008. That keeps them above
	 * every keyboard value in this class (the largest is 0x17e, 382), so they can share one switch
	 * with keyboard codes.
	 */
	public static final int MOUSE_LEFT                              = 0x3e8 + 0x1;
	public static final int MOUSE_RIGHT                             = 0x3e8 + 0x2;
	public static final int MOUSE_WHEEL                             = 0x3e8 + 0x3;
	public static final int KEYCODE_ENTER 							= 0x42;
	public static final int KEYCODE_NUMPAD_ENTER 					= 0xa0;
	public static final int KEYCODE_V 								= 0x32;
	public static final int KEYCODE_B 								= 0x1e;
	public static final int KEYCODE_N 								= 0x2a;
	public static final int KEYCODE_COMMA 							= 0x37;
	public static final int KEYCODE_PERIOD 							= 0x38;
	public static final int KEYCODE_SLASH 
	= 0x4c;
	public static final int KEYCODE_UP 								= 0x17e;
	public static final int KEYCODE_DOWN 							= 0x17d;
	public static final int KEYCODE_LEFT 							= 0x17c;
	public static final int KEYCODE_RIGHT 							= 0x17b;
	public static final int KEYCODE_NUMPAD_DOT 						= 0x9e;
	public static final int KEYCODE_PRINT 							= 0x191;
	public static final int KEYCODE_WIN 							= 0x7a;
	/**
	 * Equal to 284; toDeviceCode's keyboard branch turns it into "e8".
	 */
	public static final int CODE_284 								= 0x11c;
	public static final int KEYCODE_6 								= 0xd;
	public static final int KEYCODE_7 								= 0xe;
	public static final int KEYCODE_8 								= 0xf;
	public static final int KEYCODE_9 								= 0x10;
	public static final int KEYCODE_NUMPAD_9 					    = 0x99;
	public static final int KEYCODE_0 								= 0x7;
	public static final int KEYCODE_1 								= 0x8;
	public static final int KEYCODE_2 								= 0x9;
	public static final int KEYCODE_3 								= 0xa;
	public static final int KEYCODE_4 								= 0xb;
	public static final int MOUSE_4                                 = 0x3e8 + 0x4;
	public static final int MOUSE_5                                 = 0x3e8 + 0x5;
	public static final int MOUSE_WHEEL_UP                          = 0x3e8 + 0x6;
	public static final int MOUSE_WHEEL_DOWN                        = 0x3e8 + 0x7;
	public static final int MOUSE_8                                 = 0x3e8 + 0x8;
	
	/**
	 * Maps a key code to the hex device code used by the given controller model,
	 * or "NON_" when the model or key is not supported.
	 */
	public static String toDeviceCode(String type,int keyEvent,int keyBit) {
		 // Starts empty, and every path below appends exactly one token, so the result is always
		 // either two lowercase hex characters or "NON_", never an empty string.
		 String ret = "";
		 
		 // Model matching uses String.contains, so any substring hit selects a branch, and the
		 // branches are tried in order, first match wins. A null type throws NullPointerException;
		 // an empty one matches nothing and ends in "NON_". Because && binds tighter than ||, the
		 // keyBit == CODE_198 test qualifies only the last model check in this list; every other
		 // listed model enters the keyboard branch whatever keyBit is. keyBit is read nowhere else
		 // in the method.
		 if(type.contains("Gamesir-X1")||type.contains("GS-B05")
					||type.contains("Gamesir-Z1") || type.contains("Gamesir-Z2") 
					||type.contains("DELUX-S2") || type.contains("Gamesir-VX")
					||type.contains("Gamesir-G5")&&keyBit==KeyMap.CODE_198){
			 // In this branch keyEvent is a keyboard or mouse code. Letters map in alphabetical
			 // order to consecutive tokens from "04" for A to "1d" for Z, so KEYCODE_C gives "06"
			 // and KEYCODE_M gives "10".
			 switch(keyEvent){
		  // Digits 1 to 9 map to "1e" through "26", and 0 maps to "27", so zero follows nine
		  // rather than preceding one.
		  case KeyEvent.KEYCODE_0:
			  ret+=("27");
		  break;
		  case KeyEvent.KEYCODE_1:
			  ret+=("1e");
		  break;
		  case KeyEvent.KEYCODE_2:
			  ret+=("1f");
		  break;
		  case KeyEvent.KEYCODE_3:
			  ret+=("20");
		  break;
		  case KeyEvent.KEYCODE_4:
			  ret+=("21");
		  break;
		  case KeyEvent.KEYCODE_5:
			  ret+=("22");
		  break;
		  case KeyEvent.KEYCODE_6:
			  ret+=("23");
		  break;
	      case KeyEvent.KEYCODE_7:
	    	  ret+=("24");
		  break;
	      case KeyEvent.KEYCODE_8:
	    	  ret+=("25");
		  break;
		  case KeyEvent.KEYCODE_9:
			  ret+=("26");
		  break;
		  case KeyEvent.KEYCODE_A:
			  ret+=("04");
		  break;
		  case KeyEvent.KEYCODE_B:
			  ret+=("05");
		  break;
		  case KeyEvent.KEYCODE_C:
			  ret+=("06");
		  break;
		  case KeyEvent.KEYCODE_D:
			  ret+=("07");
		  break;
		  case KeyEvent.KEYCODE_E:
			  ret+=("08");
		  break;
		  case KeyEvent.KEYCODE_F:
			  ret+=("09");
		  break;
		  case KeyEvent.KEYCODE_G:
			  ret+=("0a");
		  break;
		  case KeyEvent.KEYCODE_H:
			  ret+=("0b");
		  break;
		  case KeyEvent.KEYCODE_I:
			  ret+=("0c");
		  break;
		  case KeyEvent.KEYCODE_J:
			  ret+=("0d");
		  break;
		  case KeyEvent.KEYCODE_K:
			  ret+=("0e");
		  break;
		  case KeyEvent.KEYCODE_L:
			  ret+=("0f");
		  break;
		  case KeyEvent.KEYCODE_M:
			  ret+=("10");
		  break;
		  case KeyEvent.KEYCODE_N:
			  ret+=("11");
		  break;
		  case KeyEvent.KEYCODE_O:
			  ret+=("12");
		  break;
		  case KeyEvent.KEYCODE_P:
			  ret+=("13");
		  break;
		  case KeyEvent.KEYCODE_Q:
			  ret+=("14");
		  break;
		  case KeyEvent.KEYCODE_R:
			  ret+=("15");
		  break;
		  case KeyEvent.KEYCODE_S:
			  ret+=("16");
		  break;
		  case KeyEvent.KEYCODE_T:
			  ret+=("17");
		  break;
		  case KeyEvent.KEYCODE_U:
			  ret+=("18");
		  break;
		  case KeyEvent.KEYCODE_V:
			  ret+=("19");
		  break;
		  case KeyEvent.KEYCODE_W:
			  ret+=("1a");
		  break;
		  case KeyEvent.KEYCODE_X:
			  ret+=("1b");
		  break;
		  case KeyEvent.KEYCODE_Y:
			  ret+=("1c");
		  break;
		  case KeyEvent.KEYCODE_Z:
			  ret+=("1d");
		  break;
		  case KeyEvent.KEYCODE_COMMA:
			  ret+=("36");
		  break;
		  case KeyEvent.KEYCODE_PERIOD:
			  ret+=("37");
		  break;
		  // Modifier tokens follow a pattern: the left Ctrl, Shift, Alt and the Win key give "e0",
		  // "e1", "e2", "e3", and right Ctrl, Shift and Alt give "e4", "e5", "e6".
		  case KeyEvent.KEYCODE_ALT_LEFT:
			  ret+=("e2");
		  break;
		  case KeyEvent.KEYCODE_ALT_RIGHT:
			  ret+=("e6");
		  break;
	      case KeyEvent.KEYCODE_SHIFT_LEFT:
	    	  ret+=("e1");
		  break;
	      case KeyEvent.KEYCODE_SHIFT_RIGHT:
	    	  ret+=("e5");
		  break;
	      case KeyEvent.KEYCODE_TAB:
	    	  ret+=("2b");
		  break;
	      case KeyEvent.KEYCODE_SPACE:
	    	  ret+=("2c");
		  break;
		 case KEYCODE_ENTER:
			 ret+=("28");
		 break;
		 // The bare label 67 equals the local KEYCODE_BASKSPACE (0x43), and it is the same value
		 // keyCodeName and keyLabel reach through KeyEvent.KEYCODE_DEL.
		 case 67://KEYCODE_BASKSPACE
			 ret+=("2a");
	     break;
		 case KEYCODE_GRAVE:
			 ret+=("35");
		break;
		 case KEYCODE_MINUS:
			 ret+=("2d");
		break;
		 case KEYCODE_EQUALS:
			 ret+=("2e");
		break;
		 case KEYCODE_LEFT_BRACKET:
			 ret+=("2f");
		break;
		 case KEYCODE_RIGHT_BRACKET:
			 ret+=("30");
		break;
		 case KEYCODE_BACKSLASH:
			 ret+=("32");
		break;
		 case KEYCODE_SEMICOLON:
			 ret+=("33");
		break;
		 case KEYCODE_APOSTROPHE:
			 ret+=("34");
		break;
		 case KEYCODE_SLASH:
			 ret+=("38");
		break;
		 case KEYCODE_PAGE_UP:
			 ret+=("4b");
		 break;
		 case KEYCODE_PAGE_DOWN:
			 ret+=("4e");
		 break;
		 case KEYCODE_ESCAPE:
			 ret+=("29");
		 break;
		 case KEYCODE_DELETE:
			 ret+=("4c");
		 break;
		 case KEYCODE_CTRL_LEFT:
			 ret+=("e0");
		 break;
		 case KEYCODE_CTRL_RIGHT:
			 ret+=("e4");
		 break;
		 case KEYCODE_CAPS_LOCK:
			 ret+=("39");
		 break;
		 case KEYCODE_SCROLL_LOCK:
			 ret+=("47");
		 break;
		 case KEYCODE_PAUSE_BREAK:
			 ret+=("48");
		 break;
		 case KEYCODE_WIN:
			 ret+=("e3");
		 break;
		 case KEYCODE_MOVE_END:
			 ret+=("4d");
		 break;
		 case KEYCODE_INSERT:
			 ret+=("49");
		 break;
		 // F1 to F12 map to the consecutive tokens "3a" through "45"; for example F5 is "3e".
		 case KEYCODE_F1:
			 ret+=("3a");
		 break;
		 case KEYCODE_F2:
			 ret+=("3b");
		 break;
		 case KEYCODE_F3:
			 ret+=("3c");
		 break;
		 case KEYCODE_F4:
			 ret+=("3d");
		 break;
		 case KEYCODE_F5:
			 ret+=("3e");
		 break;
		 case KEYCODE_F6:
			 ret+=("3f");
		 break;
		 case KEYCODE_F7:
			 ret+=("40");
		 break;
		 case KEYCODE_F8:
			 ret+=("41");
		 break;
		 case KEYCODE_F9:
			 ret+=("42");
		 break;
		 case KEYCODE_F10:
			 ret+=("43");
		 break;
		 case KEYCODE_F11:
			 ret+=("44");
		 break;
		 case KEYCODE_F12:
			 ret+=("45");
		 break;
		 // Number-pad 1 to 9 map to "59" through "61", and number-pad 0 maps to "62", again
		 // placing zero after nine.
		 case KEYCODE_NUMPAD_0:
			 ret+=("62");
		 break;
		 case KEYCODE_NUMPAD_1:
			 ret+=("59");
		 break;
		 case KEYCODE_NUMPAD_2:
			 ret+=("5a");
		 break;
		 case KEYCODE_NUMPAD_3:
			 ret+=("5b");
		 break;
		 case KEYCODE_NUMPAD_4:
			 ret+=("5c");
		 break;
		 case KEYCODE_NUMPAD_5:
			 ret+=("5d");
		 break;
		 case KEYCODE_NUMPAD_6:
			 ret+=("5e");
		 break;
		 case KEYCODE_NUMPAD_7:
			 ret+=("5f");
		 break;
		 case KEYCODE_NUMPAD_8:
			 ret+=("60");
		 break;
		 case KEYCODE_NUMPAD_9:
			 ret+=("61");
		 break;
		 case KEYCODE_NUMPAD_DIVIDE:
			 ret+=("54");
		 break;
		 case KEYCODE_NUMPAD_MULTIPLY:
			 ret+=("55");
		 break;
		 case KEYCODE_NUMPAD_SUBTRACT:
			 ret+=("56");
		 break;
		 case KEYCODE_NUMPAD_ADD:
			 ret+=("57");
		 break;
		 case KEYCODE_NUMPAD_DOT:
			 ret+=("63");
		 break;
		 case KEYCODE_NUMPAD_ENTER:
			 ret+=("58");
		 break;
		 case CODE_284:
			 ret+=("e8");
		 break;
		 case KEYCODE_PRTSCN:
			 ret+=("46");
		 break;
		 case KEYCODE_HOME:
			 ret+=("4a");
		 break;
		 // The arrow constants ascend RIGHT, LEFT, DOWN, UP (0x17b to 0x17e), and their tokens
		 // ascend in the same order, "4f" to "52".
		 case KEYCODE_RIGHT:
			 ret+=("4f");
		 break;
		 case KEYCODE_LEFT:
			 ret+=("50");
		 break;
		 case KEYCODE_DOWN:
			 ret+=("51");
		 break;
		 case KEYCODE_UP:
			 ret+=("52");
		 break;
		 case KEYCODE_PRINT:
			 ret+=("65");
		 break;
		 // Mouse codes map to tokens "f0" to "f7" in constant order, except that WHEEL_UP (1006)
		 // gives "f6" and WHEEL_DOWN (1007) gives "f5".
		 case KeyMap.MOUSE_LEFT:
			 ret+=("f0");
		 break;
		 case KeyMap.MOUSE_RIGHT:
			 ret+=("f1");
		 break;
		 case KeyMap.MOUSE_WHEEL:
			 ret+=("f2");
		 break;
		 case KeyMap.MOUSE_4:
			 ret+=("f3");
		 break;
		 case KeyMap.MOUSE_5:
			 ret+=("f4");
		 break;
		 case KeyMap.MOUSE_WHEEL_UP:
			 ret+=("f6");
		 break;
		 case KeyMap.MOUSE_WHEEL_DOWN:
			 ret+=("f5");
		 break;
		 case KeyMap.MOUSE_8:
			 ret+=("f7");
		 break;
		  // Any keyboard value not listed above, including NUM_LOCK, produces "NON_" rather than
		  // an exception.
		  default:
			  ret+=("NON_");
		 break;
		 }
		}else if(type.contains("Gamesir-G5")||type.contains("Gamesir-G6")){
			switch(keyEvent){
			// Tokens do not follow bit order: bits 0 to 3 give "b0" to "b3", bits 4 and 5 give
			// "bc" and "bd", bits 6 and 7 give "b4" and "b5", bits 8 and 9 give "b7" and "b8", and
			// bits 10 and 11 give "ba" and "bb".
			case KeyMap.BIT_0:
				  ret+=("b0");
			break;
		    case KeyMap.BIT_1:
		    	  ret+=("b1");
		    break;
		    case KeyMap.BIT_2:
		    	  ret+=("b2");
		    break;
		    case KeyMap.BIT_3:
		    	  ret+=("b3");
		    break;
		    case KeyMap.BIT_4:
		    	  ret+=("bc");
		    break;
		    case KeyMap.BIT_5:
		    	  ret+=("bd");
		    break;
		    case KeyMap.BIT_6:
		    	  ret+=("b4");
		    break;
		    case KeyMap.BIT_7:
		    	  ret+=("b5");
		    break;
		    case KeyMap.BIT_8:
		    	  ret+=("b7");
		    break;
		    case KeyMap.BIT_9:
		    	  ret+=("b8");
		    break;
		    case KeyMap.BIT_10:
		    	  ret+=("ba");
		    break;
		    case KeyMap.BIT_11:
		    	  ret+=("bb");
		    break;
		    case KeyMap.BIT_12:
		    	  ret+=("be");
		    break;
		    case KeyMap.BIT_13:
		    	  ret+=("bf");
		    break;
		    case KeyMap.BIT_14:
		    	  ret+=("c0");
		    break;
		    case KeyMap.BIT_15:
		    	  ret+=("c1");
		    break;
		    case KeyMap.BIT_16:
		    	  ret+=("c2");
		    break;
		    // Bits 28 and 29 fill the gaps in the b-range, giving "b6" between bits 7 and 8 and
		    // "b9" between bits 9 and 10; bits 12 to 16 continue with "be" through "c2".
		    case KeyMap.BIT_28_ALT:
		    	  ret+=("b6");
		    break;
		    case KeyMap.BIT_29:
		    	  ret+=("b9");
		    break;
		    // CODE_188 to CODE_203 map to consecutive tokens "c3" to "d2", so the token equals
		    // 0xc3 plus (code minus 188); for example CODE_198 gives 0xc3 + 10 = "cd".
		    case KeyMap.CODE_188:
		    	  ret+=("c3");
		    break;
		    case KeyMap.CODE_189:
		    	  ret+=("c4");
		    break;
		    case KeyMap.CODE_190:
		    	  ret+=("c5");
		    break;
		    case KeyMap.CODE_191:
		    	  ret+=("c6");
		    break;
		    case KeyMap.CODE_192:
		    	  ret+=("c7");
		    break;
		    case KeyMap.CODE_193:
		    	  ret+=("c8");
		    break;
		    case KeyMap.CODE_194:
		    	  ret+=("c9");
		    break;
		    case KeyMap.CODE_195:
		    	  ret+=("ca");
		    break;
		    case KeyMap.CODE_196:
		    	  ret+=("cb");
		    break;
		    case KeyMap.CODE_197:
		    	  ret+=("cc");
		    break;
		    case KeyMap.CODE_198:
		    	  ret+=("cd");
		    break;
		    case KeyMap.CODE_199:
		    	  ret+=("ce");
		    break;
		    case KeyMap.CODE_200:
		    	  ret+=("cf");
		    break;
		    case KeyMap.CODE_201:
		    	  ret+=("d0");
		    break;
		    case KeyMap.CODE_202:
		    	  ret+=("d1");
		    break;
		    case KeyMap.CODE_203:
		    	  ret+=("d2");
		    break;
		    // Values with no case, such as BIT_17 to BIT_27, multi-bit masks that match no CODE
		    // value, or keyboard codes passed to this branch, yield "NON_".
		    default:
		    	ret+=("NON_");
			break;
			}
		}else if(type.contains("Gamesir-G5")||type.contains("Gamesir-G6")){
			switch(keyEvent){
			case KeyMap.BIT_0:
				  ret+=("b0");
			break;
		    case KeyMap.BIT_1:
		    	  ret+=("b1");
		    break;
		    case KeyMap.BIT_2:
		    	  ret+=("b2");
		    break;
		    case KeyMap.BIT_3:
		    	  ret+=("b3");
		    break;
		    case KeyMap.BIT_4:
		    	  ret+=("bc");
		    break;
		    case KeyMap.BIT_5:
		    	  ret+=("bd");
		    break;
		    case KeyMap.BIT_6:
		    	  ret+=("b4");
		    break;
		    case KeyMap.BIT_7:
		    	  ret+=("b5");
		    break;
		    case KeyMap.BIT_8:
		    	  ret+=("b7");
		    break;
		    case KeyMap.BIT_9:
		    	  ret+=("b8");
		    break;
		    case KeyMap.BIT_10:
		    	  ret+=("ba");
		    break;
		    case KeyMap.BIT_11:
		    	  ret+=("bb");
		    break;
		    case KeyMap.BIT_12:
		    	  ret+=("be");
		    break;
		    case KeyMap.BIT_13:
		    	  ret+=("bf");
		    break;
		    case KeyMap.BIT_14:
		    	  ret+=("c0");
		    break;
		    case KeyMap.BIT_15:
		    	  ret+=("c1");
		    break;
		    case KeyMap.BIT_16:
		    	  ret+=("c2");
		    break;
		    case KeyMap.BIT_28_ALT:
		    	  ret+=("b6");
		    break;
		    case KeyMap.BIT_29:
		    	  ret+=("b9");
		    break;
		    case KeyMap.CODE_188:
		    	  ret+=("c3");
		    break;
		    case KeyMap.CODE_189:
		    	  ret+=("c4");
		    break;
		    case KeyMap.CODE_190:
		    	  ret+=("c5");
		    break;
		    case KeyMap.CODE_191:
		    	  ret+=("c6");
		    break;
		    case KeyMap.CODE_192:
		    	  ret+=("c7");
		    break;
		    case KeyMap.CODE_193:
		    	  ret+=("c8");
		    break;
		    case KeyMap.CODE_194:
		    	  ret+=("c9");
		    break;
		    case KeyMap.CODE_195:
		    	  ret+=("ca");
		    break;
		    case KeyMap.CODE_196:
		    	  ret+=("cb");
		    break;
		    case KeyMap.CODE_197:
		    	  ret+=("cc");
		    break;
		    case KeyMap.CODE_198:
		    	  ret+=("cd");
		    break;
		    case KeyMap.CODE_199:
		    	  ret+=("ce");
		    break;
		    case KeyMap.CODE_200:
		    	  ret+=("cf");
		    break;
		    case KeyMap.CODE_201:
		    	  ret+=("d0");
		    break;
		    case KeyMap.CODE_202:
		    	  ret+=("d1");
		    break;
		    case KeyMap.CODE_203:
		    	  ret+=("d2");
		    break;
		    default:
		    	ret+=("NON_");
			break;
			}
		}else if(type.contains("Gamesir-T6")){
			switch(keyEvent){
			case KeyMap.BIT_6:
				  ret+=("b4");
			break;
		    case KeyMap.BIT_7:
		    	  ret+=("b5");
		    break;
		    case KeyMap.BIT_10:
		    	  ret+=("ba");
		    break;
		    case KeyMap.BIT_12:
		    	  ret+=("be");
		    break;
		    default:
		    	ret+=("NON_");
			break;
			}
		}else{
			ret+=("NON_");
		}
		// Callers can compare against "NON_" to detect an unsupported model or key, since no other
		// path produces a four-character result.
		return ret;
	}
	
	/**
	 * Returns the KEYCODE_-style name for a keyboard or mouse code, or "NON_" when the value has
	 * no case. The returned strings are taken verbatim from the case bodies, so string comparisons
	 * must match them character for character. The set of codes named here differs from the set
	 * toDeviceCode encodes: NUM_LOCK has a name here but gives "NON_" there, while number-pad 0 to
	 * 8, number-pad Enter and CODE_284 have device codes there but give "NON_" here.
	 */
	public static String keyCodeName(int keyCode_){
		 String ret="";
		 // The switch mixes KeyEvent constants and this class's own constants; each case assigns
		 // rather than appends, so exactly one string is returned.
		 switch(keyCode_){
		  case KeyEvent.KEYCODE_0:
			  ret=("KEYCODE_0");
		  break;
		  case KeyEvent.KEYCODE_1:
			  ret=("KEYCODE_1 ");
		  break;
		  case KeyEvent.KEYCODE_2:
			  ret=("KEYCODE_2");
		  break;
		  case KeyEvent.KEYCODE_3:
			  ret=("KEYCODE_3");
		  break;
		  case KeyEvent.KEYCODE_4:
			  ret=("KEYCODE_4");
		  break;
		  case KeyEvent.KEYCODE_5:
			  ret=("KEYCODE_5");
		  break;
		  case KeyEvent.KEYCODE_6:
			  ret=("KEYCODE_6");
		  break;
	      case KeyEvent.KEYCODE_7:
	    	  ret=("KEYCODE_7 ");
		  break;
	      case KeyEvent.KEYCODE_8:
	    	  ret=("KEYCODE_8");
		  break;
		  case KeyEvent.KEYCODE_9:
			  ret=("KEYCODE_9");
		  break;
		  case KeyEvent.KEYCODE_A:
			  ret=("KEYCODE_A");
		  break;
		  case KeyEvent.KEYCODE_B:
			  ret=("KEYCODE_B");
		  break;
		  case KeyEvent.KEYCODE_C:
			  ret=("KEYCODE_C");
		  break;
		  case KeyEvent.KEYCODE_D:
			  ret=("KEYCODE_D");
		  break;
		  case KeyEvent.KEYCODE_E:
			  ret=("KEYCODE_E");
		  break;
		  case KeyEvent.KEYCODE_F:
			  ret=("KEYCODE_F");
		  break;
		  case KeyEvent.KEYCODE_G:
			  ret=("KEYCODE_G");
		  break;
		  case KeyEvent.KEYCODE_H:
			  ret=("KEYCODE_H ");
		  break;
		  case KeyEvent.KEYCODE_I:
			  ret=("KEYCODE_I");
		  break;
		  case KeyEvent.KEYCODE_J:
			  ret=("KEYCODE_J");
		  break;
		  case KeyEvent.KEYCODE_K:
			  ret=("KEYCODE_K");
		  break;
		  case KeyEvent.KEYCODE_L:
			  ret=("KEYCODE_L");
		  break;
		  case KeyEvent.KEYCODE_M:
			  ret=("KEYCODE_M ");
		  break;
		  case KeyEvent.KEYCODE_N:
			  ret=("KEYCODE_N");
		  break;
		  case KeyEvent.KEYCODE_O:
			  ret=("KEYCODE_O");
		  break;
		  case KeyEvent.KEYCODE_P:
			  ret=("KEYCODE_P");
		  break;
		  case KeyEvent.KEYCODE_Q:
			  ret=("KEYCODE_Q ");
		  break;
		  case KeyEvent.KEYCODE_R:
			  ret=("KEYCODE_R");
		  break;
		  case KeyEvent.KEYCODE_S:
			  ret=("KEYCODE_S");
		  break;
		  case KeyEvent.KEYCODE_T:
			  ret=("KEYCODE_T");
		  break;
		  case KeyEvent.KEYCODE_U:
			  ret=("KEYCODE_U");
		  break;
		  case KeyEvent.KEYCODE_V:
			  ret=("KEYCODE_V ");
		  break;
		  case KeyEvent.KEYCODE_W:
			  ret=("KEYCODE_W");
		  break;
		  case KeyEvent.KEYCODE_X:
			  ret=("KEYCODE_X");
		  break;
		  case KeyEvent.KEYCODE_Y:
			  ret=("KEYCODE_Y");
		  break;
		  case KeyEvent.KEYCODE_Z:
			  ret=("KEYCODE_Z");
		  break;
		  case KeyEvent.KEYCODE_COMMA:
			  ret=("KEYCODE_COMMA");
		  break;
		  case KeyEvent.KEYCODE_PERIOD:
			  ret=("KEYCODE_PERIOD");
		  break;
		  case KeyEvent.KEYCODE_ALT_LEFT:
			  ret=("KEYCODE_ALT_LEFT");
		  break;
		  case KeyEvent.KEYCODE_ALT_RIGHT:
			  ret=("KEYCODE_ALT_RIGHT");
		  break;
	      case KeyEvent.KEYCODE_SHIFT_LEFT:
	    	  ret=("KEYCODE_SHIFT_LEFT");
		  break;
	      case KeyEvent.KEYCODE_SHIFT_RIGHT:
	    	  ret=("KEYCODE_SHIFT_RIGHT ");
		  break;
	      case KeyEvent.KEYCODE_TAB:
	    	  ret=("KEYCODE_TAB");
		  break;
	      case KeyEvent.KEYCODE_SPACE:
	    	  ret=("KEYCODE_SPACE ");
		  break;
		 case KeyEvent.KEYCODE_ENTER:
			 ret=("KEYCODE_ENTER");
		 break;
		 // KeyEvent.KEYCODE_DEL is 67 on Android, the same value as the local KEYCODE_BASKSPACE,
		 // so the name returned here uses the local spelling.
		 case KeyEvent.KEYCODE_DEL://KEYCODE_BASKSPACE
			 ret=("KEYCODE_BASKSPACE");
	     break;
		 case KeyEvent.KEYCODE_GRAVE://grave accent ``
			 ret=("KEYCODE_GRAVE");
		break;
		 case KeyEvent.KEYCODE_MINUS://-_
			 ret=("KEYCODE_MINUS");
		break;
		 case KEYCODE_EQUALS://=+
			 ret=("KEYCODE_EQUALS");
		break;
		 case KeyEvent.KEYCODE_LEFT_BRACKET://[
			 ret=("KEYCODE_LEFT_BRACKET ");
		break;
		 case KeyEvent.KEYCODE_RIGHT_BRACKET://]
			 ret=("KEYCODE_RIGHT_BRACKET");
		break;
		 case KeyEvent.KEYCODE_BACKSLASH://|
			 ret=("KEYCODE_BACKSLASH");
		break;
		 case KeyEvent.KEYCODE_SEMICOLON:
			 ret=("KEYCODE_SEMICOLON");
		break;
		 case KEYCODE_APOSTROPHE://'
			 ret=("KEYCODE_APOSTROPHE");
		break;
		 case KeyEvent.KEYCODE_SLASH:
			 ret=("KEYCODE_SLASH");
		break;
		 case KEYCODE_UP:
			 ret=("KEYCODE_UP ");
		 break;
		 case KEYCODE_DOWN:
			 ret=("KEYCODE_DOWN");
		 break;
		 case KEYCODE_LEFT:
			 ret=("KEYCODE_LEFT");
		 break;
		 case KEYCODE_RIGHT:
			 ret=("KEYCODE_RIGHT");
		 break;
		 // Only number-pad 9 among the number-pad digits has a case in this switch; number-pad 0
		 // to 8 fall through to "NON_".
		 case KEYCODE_NUMPAD_9:
			 ret=("KEYCODE_NUMPAD_9");
		 break;
		 case KEYCODE_NUMPAD_ADD:
			 ret=("KEYCODE_NUMPAD_ADD");
		 break;
		 case KEYCODE_NUMPAD_DIVIDE:
			 ret=("KEYCODE_NUMPAD_DIVIDE");
		 break;
		 case KEYCODE_NUMPAD_DOT:
			 ret=("KEYCODE_NUMPAD_DOT");
		 break;
		 case KEYCODE_NUMPAD_MULTIPLY:
			 ret=("KEYCODE_NUMPAD_MULTIPLY");
		 break;
		 case KEYCODE_NUMPAD_SUBTRACT:
			 ret=("KEYCODE_NUMPAD_SUBTRACT ");
		 break;
		 case KEYCODE_NUM_LOCK:
			 ret=("KEYCODE_NUM_LOCK");
		 break;
		 case KEYCODE_WIN:
			 ret=("KEYCODE_WIN");
		 break;
		 case KEYCODE_INSERT:
			 ret=("KEYCODE_INSERT");
		 break;
		 case KEYCODE_HOME:
			 ret=("KEYCODE_HOME");
		 break;
		 case KEYCODE_MOVE_END:
			 ret=("KEYCODE_MOVE_END");
		 break;
		 case KEYCODE_PAGE_UP:
			 ret=("KEYCODE_PAGE_UP");
		 break;
		 case KEYCODE_PAGE_DOWN:
			 ret=("KEYCODE_PAGE_DOWN");
		 break;
		 case KEYCODE_DELETE:
			 ret=("KEYCODE_DELETE");
		 break;
		 case KEYCODE_CAPS_LOCK:
			 ret=("KEYCODE_CAPS_LOCK");
		 break;
		 case KEYCODE_CTRL_LEFT:
			 ret=("KEYCODE_CTRL_LEFT");
		 break;
		 case KEYCODE_CTRL_RIGHT:
			 ret=("KEYCODE_CTRL_RIGHT");
		 break;
		 case KEYCODE_F1:
			 ret=("KEYCODE_F1");
		 break;
		 case KEYCODE_F2:
			 ret=("KEYCODE_F2");
		 break;
		 case KEYCODE_F3:
			 ret=("KEYCODE_F3");
		 break;
		 case KEYCODE_F4:
			 ret=("KEYCODE_F4");
		 break;
		 case KEYCODE_F5:
			 ret=("KEYCODE_F5 ");
		 break;
		 case KEYCODE_F6:
			 ret=("KEYCODE_F6");
		 break;
		 case KEYCODE_F7:
			 ret=("KEYCODE_F7");
		 break;
		 case KEYCODE_F8:
			 ret=("KEYCODE_F8");
		 break;
		 case KEYCODE_F9:
			 ret=("KEYCODE_F9");
		 break;
		 case KEYCODE_F10:
			 ret=("KEYCODE_F10");
		 break;
		 case KEYCODE_F11:
			 ret=("KEYCODE_F11 ");
		 break;
		 case KEYCODE_F12:
			 ret=("KEYCODE_F12");
		 break;
		 case KEYCODE_ESCAPE:
			 ret=("KEYCODE_ESCAPE");
		 break;
		 case KEYCODE_SCROLL_LOCK:
			 ret=("KEYCODE_SCROLL_LOCK");
		 break;
		 case KEYCODE_PAUSE_BREAK:
			 ret=("KEYCODE_PAUSE_BREAK");
		 break;
		 case KEYCODE_PRTSCN:
			 ret=("KEYCODE_PRTSCN");
		 break;
		 case KEYCODE_PRINT:
			 ret=("KEYCODE_PRINT");
		 break;
		 //鼠标按键
		 case KeyMap.MOUSE_LEFT:
			 ret=("MOUSE_LEFT");
		 break;
		 case KeyMap.MOUSE_RIGHT:
			 ret=("MOUSE_RIGHT");
		 break;
		 case KeyMap.MOUSE_WHEEL:
			 ret=("MOUSE_WHEEL");
		 break;
		 case KeyMap.MOUSE_4:
			 ret=("MOUSE_4");
		 break;
		 case KeyMap.MOUSE_5:
			 ret=("MOUSE_5");
		 break;
		 case KeyMap.MOUSE_WHEEL_UP:
			 ret=("MOUSE_WHEEL_UP");
		 break;
		 case KeyMap.MOUSE_WHEEL_DOWN:
			 ret=("MOUSE_WHEEL_DOWN");
		 break;
		 case KeyMap.MOUSE_8:
			 ret=("MOUSE_8");
		 break;
		  // Unlisted values, including bit flags and CODE_188 to CODE_203 values, return "NON_".
		  default:
			  ret=("NON_");
		 break;
		 }
		return ret;
	}
	
  /**
   * Returns a short display label for a keyboard or mouse code, or "NON_" when unlisted. It covers
   * the same codes as keyCodeName with the KEYCODE_ prefix dropped for keys. The labels come from
   * the case bodies verbatim, so compare them exactly as written.
   */
  public static String keyLabel(int keyCode_){
		 String ret="";
		 switch(keyCode_){
		  case KeyEvent.KEYCODE_0:
			  ret=("0");
		  break;
		  case KeyEvent.KEYCODE_1:
			  ret=("1 ");
		  break;
		  case KeyEvent.KEYCODE_2:
			  ret=("2");
		  break;
		  case KeyEvent.KEYCODE_3:
			  ret=("3");
		  break;
		  case KeyEvent.KEYCODE_4:
			  ret=("4");
		  break;
		  case KeyEvent.KEYCODE_5:
			  ret=("5");
		  break;
		  case KeyEvent.KEYCODE_6:
			  ret=("6");
		  break;
	      case KeyEvent.KEYCODE_7:
	    	  ret=("7 ");
		  break;
	      case KeyEvent.KEYCODE_8:
	    	  ret=("8");
		  break;
		  case KeyEvent.KEYCODE_9:
			  ret=("9");
		  break;
		  case KeyEvent.KEYCODE_A:
			  ret=("a");
		  break;
		  case KeyEvent.KEYCODE_B:
			  ret=("B");
		  break;
		  case KeyEvent.KEYCODE_C:
			  ret=("C");
		  break;
		  case KeyEvent.KEYCODE_D:
			  ret=("D");
		  break;
		  case KeyEvent.KEYCODE_E:
			  ret=("E");
		  break;
		  case KeyEvent.KEYCODE_F:
			  ret=("F");
		  break;
		  case KeyEvent.KEYCODE_G:
			  ret=("G");
		  break;
		  case KeyEvent.KEYCODE_H:
			  ret=("H ");
		  break;
		  case KeyEvent.KEYCODE_I:
			  ret=("I");
		  break;
		  case KeyEvent.KEYCODE_J:
			  ret=("J");
		  break;
		  case KeyEvent.KEYCODE_K:
			  ret=("K");
		  break;
		  case KeyEvent.KEYCODE_L:
			  ret=("L");
		  break;
		  case KeyEvent.KEYCODE_M:
			  ret=("M ");
		  break;
		  case KeyEvent.KEYCODE_N:
			  ret=("N");
		  break;
		  case KeyEvent.KEYCODE_O:
			  ret=("O");
		  break;
		  case KeyEvent.KEYCODE_P:
			  ret=("P");
		  break;
		  case KeyEvent.KEYCODE_Q:
			  ret=("Q ");
		  break;
		  case KeyEvent.KEYCODE_R:
			  ret=("R");
		  break;
		  case KeyEvent.KEYCODE_S:
			  ret=("S");
		  break;
		  case KeyEvent.KEYCODE_T:
			  ret=("T");
		  break;
		  case KeyEvent.KEYCODE_U:
			  ret=("U");
		  break;
		  case KeyEvent.KEYCODE_V:
			  ret=("V ");
		  break;
		  case KeyEvent.KEYCODE_W:
			  ret=("W");
		  break;
		  case KeyEvent.KEYCODE_X:
			  ret=("X");
		  break;
		  case KeyEvent.KEYCODE_Y:
			  ret=("Y");
		  break;
		  case KeyEvent.KEYCODE_Z:
			  ret=("Z");
		  break;
		  case KeyEvent.KEYCODE_COMMA:
			  ret=("COMMA");
		  break;
		  case KeyEvent.KEYCODE_PERIOD:
			  ret=("PERIOD");
		  break;
		  case KeyEvent.KEYCODE_ALT_LEFT:
			  ret=("ALT_LEFT");
		  break;
		  case KeyEvent.KEYCODE_ALT_RIGHT:
			  ret=("ALT_RIGHT");
		  break;
	      case KeyEvent.KEYCODE_SHIFT_LEFT:
	    	  ret=("SHIFT_LEFT");
		  break;
	      case KeyEvent.KEYCODE_SHIFT_RIGHT:
	    	  ret=("SHIFT_RIGHT ");
		  break;
	      case KeyEvent.KEYCODE_TAB:
	    	  ret=("TAB");
		  break;
	      case KeyEvent.KEYCODE_SPACE:
	    	  ret=("SPACE ");
		  break;
		 case KeyEvent.KEYCODE_ENTER:
			 ret=("ENTER");
		 break;
		 // KEYCODE_DEL (67) is labelled with the local backspace spelling, matching the name
		 // keyCodeName returns for it without its prefix.
		 case KeyEvent.KEYCODE_DEL://KEYCODE_BASKSPACE
			 ret=("BASKSPACE");
	     break;
		 case KeyEvent.KEYCODE_GRAVE://grave accent ``
			 ret=("GRAVE");
		break;
		 case KeyEvent.KEYCODE_MINUS://-_
			 ret=("MINUS");
		break;
		 case KEYCODE_EQUALS://=+
			 ret=("EQUALS");
		break;
		 case KeyEvent.KEYCODE_LEFT_BRACKET://[
			 ret=("LEFT_BRACKET ");
		break;
		 case KeyEvent.KEYCODE_RIGHT_BRACKET://]
			 ret=("RIGHT_BRACKET");
		break;
		 case KeyEvent.KEYCODE_BACKSLASH://|
			 ret=("BACKSLASH");
		break;
		 case KeyEvent.KEYCODE_SEMICOLON:
			 ret=("SEMICOLON");
		break;
		 case KEYCODE_APOSTROPHE://'
			 ret=("APOSTROPHE");
		break;
		 case KeyEvent.KEYCODE_SLASH:
			 ret=("SLASH");
		break;
		 case KEYCODE_UP:
			 ret=("UP ");
		 break;
		 case KEYCODE_DOWN:
			 ret=("DOWN");
		 break;
		 case KEYCODE_LEFT:
			 ret=("LEFT");
		 break;
		 case KEYCODE_RIGHT:
			 ret=("RIGHT");
		 break;
		 // As in keyCodeName, number-pad 9 is the only number-pad digit with a label; number-pad 0
		 // to 8 return "NON_".
		 case KEYCODE_NUMPAD_9:
			 ret=("NUMPAD_9");
		 break;
		 case KEYCODE_NUMPAD_ADD:
			 ret=("NUMPAD_ADD");
		 break;
		 case KEYCODE_NUMPAD_DIVIDE:
			 ret=("NUMPAD_DIVIDE");
		 break;
		 case KEYCODE_NUMPAD_DOT:
			 ret=("NUMPAD_DOT");
		 break;
		 case KEYCODE_NUMPAD_MULTIPLY:
			 ret=("NUMPAD_MULTIPLY");
		 break;
		 case KEYCODE_NUMPAD_SUBTRACT:
			 ret=("NUMPAD_SUBTRACT ");
		 break;
		 case KEYCODE_NUM_LOCK:
			 ret=("NUM_LOCK");
		 break;
		 case KEYCODE_WIN:
			 ret=("WIN");
		 break;
		 case KEYCODE_INSERT:
			 ret=("INSERT ");
		 break;
		 case KEYCODE_HOME:
			 ret=("HOME");
		 break;
		 case KEYCODE_MOVE_END:
			 ret=("MOVE_END");
		 break;
		 case KEYCODE_PAGE_UP:
			 ret=("PAGE_UP");
		 break;
		 case KEYCODE_PAGE_DOWN:
			 ret=("PAGE_DOWN");
		 break;
		 case KEYCODE_DELETE:
			 ret=("DELETE");
		 break;
		 case KEYCODE_CAPS_LOCK:
			 ret=("CAPS_LOCK");
		 break;
		 case KEYCODE_CTRL_LEFT:
			 ret=("CTRL_LEFT");
		 break;
		 case KEYCODE_CTRL_RIGHT:
			 ret=("CTRL_RIGHT");
		 break;
		 case KEYCODE_F1:
			 ret=("F1");
		 break;
		 case KEYCODE_F2:
			 ret=("F2");
		 break;
		 case KEYCODE_F3:
			 ret=("F3");
		 break;
		 case KEYCODE_F4:
			 ret=("F4");
		 break;
		 case KEYCODE_F5:
			 ret=("F5 ");
		 break;
		 case KEYCODE_F6:
			 ret=("F6");
		 break;
		 case KEYCODE_F7:
			 ret=("F7");
		 break;
		 case KEYCODE_F8:
			 ret=("F8");
		 break;
		 case KEYCODE_F9:
			 ret=("F9");
		 break;
		 case KEYCODE_F10:
			 ret=("F10");
		 break;
		 case KEYCODE_F11:
			 ret=("F11 ");
		 break;
		 case KEYCODE_F12:
			 ret=("F12");
		 break;
		 case KEYCODE_ESCAPE:
			 ret=("ESCAPE");
		 break;
		 case KEYCODE_SCROLL_LOCK:
			 ret=("SCROLL_LOCK");
		 break;
		 case KEYCODE_PAUSE_BREAK:
			 ret=("PAUSE_BREAK");
		 break;
		 case KEYCODE_PRTSCN:
			 ret=("PRTSCN");
		 break;
		 case KEYCODE_PRINT:
			 ret=("PRINT");
		 break;
		 //鼠标按键
		 case KeyMap.MOUSE_LEFT:
			 ret=("LEFT");
		 break;
		 case KeyMap.MOUSE_RIGHT:
			 ret=("RIGHT");
		 break;
		 case KeyMap.MOUSE_WHEEL:
			 ret=("WHEEL");
		 break;
		 case KeyMap.MOUSE_4:
			 ret=("MOUSE_4");
		 break;
		 case KeyMap.MOUSE_5:
			 ret=("MOUSE_5");
		 break;
		 case KeyMap.MOUSE_WHEEL_UP:
			 ret=("MOUSE_WHEEL_UP");
		 break;
		 case KeyMap.MOUSE_WHEEL_DOWN:
			 ret=("MOUSE_WHEEL_DOWN");
		 break;
		 case KeyMap.MOUSE_8:
			 ret=("MOUSE_8");
		 break;
		  // Any code without a case, including bit flags passed by mistake, returns "NON_".
		  default:
			  ret=("NON_");
		 break;
		 }
		return ret;
	}
}
