// Stand-in for the vendor's server client (not served by any registry): the page to show for a result.
package com.torroren.avas.dtos

import com.torroren.avcore.dtos.AuthenticationResult

class ResultUrl(val authenticationResult: AuthenticationResult, val url: String?)
